package com.cysadex.meeting

/**
 * Internal indication of failure state when attempting an uplift into a Native Meeting
 */
interface NativeMeetingUplift {
    /**
     * Both the join and dial-out handlers call this on any non-success outcome.
     */
    fun nativeMeetingUpliftError()
}
