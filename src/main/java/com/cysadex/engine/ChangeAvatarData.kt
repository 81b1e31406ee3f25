/*
 * Kick data for a new avatar string, which starts empty and is logged on each assignment.
 */
package com.cysadex.engine

import com.cysadex.log.Logger

internal class ChangeAvatarData : BaseKickData("ChangeAvatarData") {
    // The new avatar to set.
    var newAvatar: String = ""
        set(value) {
            sLog.d("setNewAvatar ", value)
            field = value
        }

    companion object {
        private val sLog = Logger(ChangeAvatarData::class.java)
    }
}
