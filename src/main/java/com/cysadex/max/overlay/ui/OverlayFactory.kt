/*
 * Holds a replaceable function that builds in-call overlays, defaulting to constructing an
 * InCallOverlay; createInCallOverlay calls whichever function is current.
 */
package com.cysadex.max.overlay.ui

import android.content.Context
import com.cysadex.engine.EngineContext

object OverlayFactory {
    // Replaces the function used to create in-call overlays
    @JvmStatic
    @Synchronized
    fun setInCallHelper(value: (Context, EngineContext, String?) -> OverlayInterface) {
        inCallHelper = value
    }

    private val DEFAULT_IN_CALL_HELPER = {context: Context, engineContext: EngineContext, phoneNumber: String?
        -> InCallOverlay(context, engineContext, phoneNumber)}

    var inCallHelper: (Context, EngineContext, String?) -> OverlayInterface = DEFAULT_IN_CALL_HELPER
        private set

    fun createInCallOverlay(context: Context, engineContext: EngineContext, phoneNumber: String?) : OverlayInterface {
        // Each call builds a new overlay through the current function; nothing is cached.
        return inCallHelper(context, engineContext, phoneNumber)
    }
}
