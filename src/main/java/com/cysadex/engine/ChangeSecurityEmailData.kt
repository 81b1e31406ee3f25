/*
 * Kick data for a new security email and an email-login flag. The email starts empty and is logged
 * on every read and write.
 */
package com.cysadex.engine

import com.cysadex.log.Logger

import kotlin.jvm.JvmField

class ChangeSecurityEmailData : BaseKickData("ChangeSecurityEmailData") {

    var newSecurityEmail: String = ""
        get() {
            sLog.d("mNewSecurityEmail is ", field)
            return field
        }
        set(newSecurityEmail) {
            sLog.d("setNewSecurityEmail ", newSecurityEmail)
            field = newSecurityEmail
        }

    /**
     * Starts false and is not logged, unlike the email.
     */
    @JvmField
    var newAllowEmailLogin: Boolean = false

    companion object {
        private val sLog = Logger(ChangeSecurityEmailData::class.java)
    }
}
