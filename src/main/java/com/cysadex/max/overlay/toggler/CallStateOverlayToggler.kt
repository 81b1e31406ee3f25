/*
 * Keeps a floating in-call overlay in step with the device's call state, reacting to each new
 * OverlayTogglerState and to the system request to close dialogs. Each state update goes to
 * handleOverlayTogglerStateChanged, which asks decideOverlaysToShow for the set of OverlayType
 * values to show, shows those and destroys all the others. The IN_CALL constant stores its overlay
 * in the toggler's inCallOverlay field, so at most one in-call overlay exists per toggler.
 * Listening starts in the constructor and stops in cleanUp, which also tears down any overlay
 * still shown.
 */
package com.cysadex.max.overlay.toggler

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.cysadex.engine.EngineContext
import com.cysadex.global.App
import com.cysadex.max.overlay.OverlayUtils
import com.cysadex.max.overlay.ui.OverlayFactory
import com.cysadex.max.overlay.ui.OverlayInterface
import com.cysadex.max.telephony.PhoneState

/**
 * Listens to [overlayTogglerStateLiveData] and shows/hides overlays based on its value.
 */
class CallStateOverlayToggler(private val engineContext: EngineContext,
                              private val overlayTogglerStateLiveData: LiveData<OverlayTogglerState>)
    : OverlayTogglerInterface {

    private val context = App.context

    // A reference to the in call overlay so we can remove it if the device phone call ends.
    private var inCallOverlay: OverlayInterface? = null
    /**
     * Kept in a field so that cleanUp can detach this same instance from the LiveData.
     */
    private val overlayTogglerStateObserver = Observer<OverlayTogglerState> {
        handleOverlayTogglerStateChanged(it)
    }

    enum class OverlayType {
        IN_CALL {
            override fun showOverlay(context: Context,
                                     engineContext: EngineContext,
                                     toggler: CallStateOverlayToggler,
                                     phoneNumber: String?) {
                // Showing is idempotent: repeated states while the overlay is up do nothing, so a
                // changed phoneNumber does not reach an overlay that already exists.
                if (toggler.inCallOverlay == null) {
                    toggler.inCallOverlay =
                        OverlayFactory.createInCallOverlay(context, engineContext, phoneNumber)
                    toggler.inCallOverlay?.show()
                }
            }

            override fun destroyOverlay(toggler: CallStateOverlayToggler) {
                // Runs only when an overlay exists; clearing the field lets the next showOverlay
                // create a fresh one.
                toggler.inCallOverlay?.apply {
                    destroy()
                    toggler.inCallOverlay = null
                }
            }
        };

        /**
         * Each constant owns its overlay's lifecycle, so adding a type means adding a constant
         * that overrides both methods.
         */
        abstract fun showOverlay(context: Context,
                                 engineContext: EngineContext,
                                 toggler: CallStateOverlayToggler,
                                 phoneNumber: String?)

        abstract fun destroyOverlay(toggler: CallStateOverlayToggler)
    }

    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            log.i("Received broadcast $intent")
            // Only ACTION_CLOSE_SYSTEM_DIALOGS is registered below, so other actions are ignored.
            when (intent.action) {
                Intent.ACTION_CLOSE_SYSTEM_DIALOGS -> handleCloseSystemDialogsBroadcast()
            }
        }
    }

    /**
     * Register for device broadcasts during construction.
     *
     * Register [overlayTogglerStateObserver] with [overlayTogglerStateLiveData].
     */
    init {
        val closeSystemDialogsIntentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)
        }
        context.registerReceiver(broadcastReceiver, closeSystemDialogsIntentFilter)
        // observeForever has no lifecycle owner, so the observer stays attached until cleanUp
        // removes it; a value already held by the LiveData is delivered at once.
        overlayTogglerStateLiveData.observeForever(overlayTogglerStateObserver)
    }

    /**
     * Call once; a second call would unregister a receiver that is no longer registered, which
     * Android rejects with an exception.
     */
    override fun cleanUp() {
        context.unregisterReceiver(broadcastReceiver)
        overlayTogglerStateLiveData.removeObserver(overlayTogglerStateObserver)
        OverlayType.values().forEach { it.destroyOverlay(this) }
    }

    private fun handleOverlayTogglerStateChanged(overlayTogglerState: OverlayTogglerState?) {
        log.d("Handling new overlay toggle state: $overlayTogglerState")

        if (overlayTogglerState == null) {
            log.w("No overlay toggle state yet. Doing nothing.")
            return
        }

        // Decide which overlays we should show.
        // Show the ones in the return value and hide all others.
        val newOverlays = decideOverlaysToShow(overlayTogglerState)

        log.d("Show the following overlays (and hiding the rest): $newOverlays")

        // Shows come before hides; with only IN_CALL the two lists never overlap.
        newOverlays.forEach {
            it.showOverlay(context, engineContext, this, overlayTogglerState.phoneNumber)
        }

        // The types not chosen are destroyed, so a state going from OFF_HOOK back to IDLE yields
        // an empty set and IN_CALL is destroyed.
        HashSet(OverlayType.values().toList()).apply {
            removeAll(newOverlays)
        }.forEach {
            it.destroyOverlay(this)
        }
    }

    fun handleCloseSystemDialogsBroadcast() {
        log.i("handleCloseSystemDialogsBroadcast")
        // Collapses the overlay rather than removing it, and does nothing when no overlay is
        // shown.
        inCallOverlay?.collapse()
    }

    /**
     * Inspect [overlayTogglerState] and the current call details to work out what overlays we
     * should show.
     *
     * This will show an in-call overlay if overlays are enabled and we are in 1:1 call
     * on the device, or are currently uplifting a call.
     */
    private fun decideOverlaysToShow(overlayTogglerState: OverlayTogglerState): Set<OverlayType> {
        val newOverlays = HashSet<OverlayType>()
        // With overlays disabled the empty set makes the caller destroy every overlay already
        // showing.
        if (!OverlayUtils.isOverlayEnabled(context)) {
            log.d("Overlays not enabled, don't show any")
            return newOverlays
        }

        // Example: OFF_HOOK with one connected call and a known number shows IN_CALL; with two
        // calls, or with a null number, it is shown only if upliftingMeeting is true.
        if (overlayTogglerState.let {
                    it.devicePhoneState == PhoneState.OFF_HOOK &&
                    it.numConnectedCalls == 1 &&
                    it.phoneNumber != null
                }) {
            log.d("Show the in-call overlay")
            newOverlays.add(OverlayType.IN_CALL)
        } else if (overlayTogglerState.upliftingMeeting) {
            log.d("Show the in-call overlay as call is being uplifted")
            newOverlays.add(OverlayType.IN_CALL)
        } else {
            log.d("Do not show the in-call overlay")
        }

        return newOverlays
    }
}
