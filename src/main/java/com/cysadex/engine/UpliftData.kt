package com.cysadex.engine

/**
 * Holds the callback and correlator passed with the kick
 * to an AbstractUpliftWorkItem.
 */

data class UpliftData constructor(
        var kickCallback: KickData.KickCallback?,
        var correlator: String?) : KickData {

    /**
     * This just returns kickCallback, so reassigning kickCallback changes which callback the work
     * item invokes.
     */
    override val callback: KickData.KickCallback?
        get() = kickCallback
}
