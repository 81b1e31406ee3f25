/*
 * Builds overlay togglers through a replaceable helper function that by default constructs a
 * CallStateOverlayToggler. Assigning helper changes what every later createOverlayToggler call
 * returns, while togglers built before the change keep running.
 */
package com.cysadex.max.overlay.toggler

import androidx.lifecycle.LiveData

import com.cysadex.engine.EngineContext

object OverlayTogglerFactory {

    private val DEFAULT_HELPER = { engineContext: EngineContext,
                                            overlayTogglerStateLiveData: LiveData<OverlayTogglerState> ->
        CallStateOverlayToggler(engineContext, overlayTogglerStateLiveData)
    }

    /**
     * Because DEFAULT_HELPER is private, outside code cannot restore the default after replacing
     * helper unless it keeps a reference to the earlier value first.
     */
    var helper: (EngineContext, LiveData<OverlayTogglerState>) -> OverlayTogglerInterface = DEFAULT_HELPER
        @JvmStatic @Synchronized set

    @JvmStatic
    fun createOverlayToggler(engineContext: EngineContext,
                             overlayTogglerStateLiveData: LiveData<OverlayTogglerState>): OverlayTogglerInterface =
            helper(engineContext, overlayTogglerStateLiveData)
}
