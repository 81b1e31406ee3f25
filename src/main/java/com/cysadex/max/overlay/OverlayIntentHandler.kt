package com.cysadex.max.overlay

import android.content.Intent
import android.telephony.TelephonyManager

import androidx.annotation.MainThread
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.MutableLiveData

import com.cysadex.calljump.frontend.CallJumpInfo
import com.cysadex.calljump.frontend.CallJumpStatusTracker
import com.cysadex.common.IntentHandler
import com.cysadex.engine.EngineContext
import com.cysadex.global.App
import com.cysadex.log.Logger
import com.cysadex.max.overlay.toggler.OverlayTogglerFactory
import com.cysadex.max.overlay.toggler.OverlayTogglerInterface
import com.cysadex.max.overlay.toggler.OverlayTogglerState
import com.cysadex.max.telephony.PhoneState

import io.reactivex.disposables.Disposable

import java.util.Observable
import java.util.Observer

/**
 * Class that extends IntentHandler to process Intents related to the overlay service.
 *
 * Also tracks state for the OverlayToggler.
 */
class OverlayIntentHandler(context: EngineContext) :
    IntentHandler(context.overlayLooper, context), Observer {
    /**
     * Last state handed to the LiveData; new states are compared against it so duplicates are
     * never posted.
     */
    private var overlayTogglerStateValue = OverlayTogglerState()
    private val overlayTogglerStateLiveData = MutableLiveData<OverlayTogglerState>()
    private var phoneState: PhoneState =
        PhoneState.IDLE

    private var numConnectedCalls: Int = 0
    private var phoneNumber: String? = null
    private val disposable: Disposable?

    private var overlayToggler: OverlayTogglerInterface?
    private val callJumpStatusTracker: CallJumpStatusTracker

    init {
        // setValue, unlike postValue, must run on the main thread, so this handler has to be built
        // there; it gives observers an initial value.
        this.overlayTogglerStateLiveData.value = overlayTogglerStateValue

        val inCallRepository = context.inCallRepository
        val upliftState = inCallRepository?.upliftState

        // Null when there is no inCallRepository or no upliftState; onDestroy copes with that
        // through ?.dispose(). Uplift updates change only isUpliftInProgress and keep the phone
        // fields.
        disposable =
            inCallRepository?.let {
                upliftState?.subscribe { upliftState ->
                    upliftState?.let {
                        updateOverlayTogglerState(
                            overlayTogglerStateValue.copy(
                                upliftingMeeting = upliftState.isUpliftInProgress(),
                            ),
                        )
                    }
                }
            }

        // The toggler gets the LiveData itself, which already holds the initial state.
        overlayToggler = OverlayTogglerFactory.createOverlayToggler(
            context,
            overlayTogglerStateLiveData,
        )

        // Subscribe to call status updates
        callJumpStatusTracker = CallJumpStatusTracker(App.context)
        // Registration routes status changes to update(); tracking only starts once OFF_HOOK calls
        // onResume.
        callJumpStatusTracker.addObserver(this)
    }

    /**
     * Handles [Intent]s sent by the system.
     */
    @VisibleForTesting
    @Synchronized
    override fun onHandleIntent(intent: Intent, startId: Int) {
        // Check the action of the intent. If this is one that we care about, handle it; otherwise ignore it.
        when (intent.action) {
            // Any other action falls through and is ignored.
            TelephonyManager.ACTION_PHONE_STATE_CHANGED -> {
                // The incoming Intent corresponds to a change in phone state, so extract the new phone state and
                // handle the transition.
                try {
                    val stringPhoneState: String =
                        intent.getStringExtra(TelephonyManager.EXTRA_STATE)
                    val newPhoneState =
                        PhoneState.fromString(stringPhoneState)
                    onPhoneStateChangedEvent(newPhoneState)
                } catch (e: PhoneState.UnrecognizedPhoneStateException) {
                    log.exception(
                        "Bad phone state",
                        e,
                    )
                }
            }
        }
    }

    @MainThread
    fun onDestroy() {
        callJumpStatusTracker.onPause()
        callJumpStatusTracker.onDestroy()
        overlayToggler?.cleanUp()
        // Dropped so a second onDestroy skips cleanUp.
        overlayToggler = null

        disposable?.dispose()
    }

    /**
     * Handles events that require a change in phone service state.
     */
    @Synchronized
    fun onPhoneStateChangedEvent(newPhoneState: PhoneState) {
        // Repeated broadcasts of the same state are dropped, so the tracker is not resumed or
        // paused twice.
        if (newPhoneState == phoneState) {
            log.w("Ignore Android phone state changed event $newPhoneState because no change")
            return
        }

        log.d(
            "Received Android phone state changed event: $newPhoneState, previously: $phoneState",
        )

        // If the phone state has transitioned to IDLE or OFF_HOOK we need to monitor the state of the call the user is making.
        // If it has transitioned to IDLE then we stop monitoring call events, and if it has transitioned to OFF_HOOK
        // then we start monitoring call events.
        when (newPhoneState) {
            // The call has ended: stop tracking and forget the number. numConnectedCalls keeps its
            // last reported value.
            PhoneState.IDLE -> {
                callJumpStatusTracker.onPause()
                phoneNumber = null
            }
            // Other states, such as RINGING, only record the new state.
            PhoneState.OFF_HOOK ->
                callJumpStatusTracker.onResume()

                else -> {
                }
            }
        phoneState = newPhoneState
        updateOverlayTogglerState()
    }

    @Synchronized
    private fun updateOverlayTogglerState() {
        // Replaces the first three properties with phoneState, numConnectedCalls and phoneNumber;
        // the rest, such as isUpliftInProgress, keep their current values.
        updateOverlayTogglerState(
            overlayTogglerStateValue.copy(
                phoneState,
                numConnectedCalls,
                phoneNumber,
            ),
        )
    }

    /**
     * postValue works from any thread. The field is updated at once, so the next comparison is
     * correct even before the post reaches observers.
     */
    @Synchronized
    private fun updateOverlayTogglerState(newState: OverlayTogglerState) {
        // If the new state is different to the old one, then update the live data our clients can observe, and update
        // our internal field.
        if (newState != overlayTogglerStateValue) {
            log.i("Update OverlayTogglerState: now $newState")

            overlayTogglerStateLiveData.postValue(newState)
            overlayTogglerStateValue = newState
        } else {
            log.i("Update OverlayTogglerState: no change")
        }
    }

    /**
     * Handles call status updates from the [CallJumpStatusTracker].
     */
    override fun update(observable: Observable, data: Any) {
        // Track call status updates here to see how many calls are in progress.
        // This information is used to select the icon in the OverlayToggler.
        if (data is CallJumpInfo) {
            log.i("Received CallJumpInfo $data")
            val info = data
            if (info.callStatus != null) {
                // With a status present, both the count and the remote number come from this
                // update.
                numConnectedCalls = info.numConnectedCalls
                phoneNumber = info.callStatus.remoteNumber
                log.i("Number of connected calls is now $numConnectedCalls")
                updateOverlayTogglerState()
            } else if (info.numConnectedCalls == 0) {
                log.i("Number of connected calls is now 0")
                numConnectedCalls = 0
                phoneNumber = null
                updateOverlayTogglerState()
            } else {
                // A null status while calls are still connected is inconsistent, so the previous
                // values are kept.
                log.w("CallJumpInfo had null status with non-0 connected calls. Not updating state.")
            }
        } else {
            log.w("Unexpected update received")
        }
    }
}

private val log = Logger(OverlayIntentHandler::class.java)
