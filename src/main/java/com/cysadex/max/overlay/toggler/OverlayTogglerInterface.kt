package com.cysadex.max.overlay.toggler

/**
 * Public facing interface to Overlay Toggler.
 */
interface OverlayTogglerInterface {

    /**
     * Releases registrations and overlays; call once when the toggler is no longer needed.
     */
    fun cleanUp()
}
