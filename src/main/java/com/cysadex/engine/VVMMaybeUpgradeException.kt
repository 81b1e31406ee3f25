package com.cysadex.engine

import com.cysadex.cp.Gamma.R

/**
 * Thrown when we tell the user that the most likely explanation is that
 * their installed app is out of date.
 */
internal class VVMMaybeUpgradeException : VVMException() {
    /**
     * Carries no cause or message text, only this user-facing ID.
     */
    init {
        setMsgId(R.string.ERROR_UPGRADE_REQUIRED)
    }

}
