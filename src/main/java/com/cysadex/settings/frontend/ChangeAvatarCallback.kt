/*
 * Logs, through the SettingsFragment logger at info level, whether an avatar change reported
 * success or failure.
 */
package com.cysadex.settings.frontend

import com.cysadex.engine.KickData

class ChangeAvatarCallback : KickData.KickCallback {
    override fun onSuccess() {
        SettingsFragment.log.i("Avatar changed.")
    }

    override fun onFailure(errorString: String?) {
        SettingsFragment.log.i("Failed to change avatar: $errorString")
    }
}
