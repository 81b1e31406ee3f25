/*
 * Checks whether the current phone call can become a meeting and, if so, requests it, keeping
 * shared state in a singleton. onStartMeetingClicked stores the engine context and display name
 * and resolves the number to chat addresses. It then walks a chain of guards, each ending in an
 * explanatory toast. Only when all of them pass does doMeetingUplift stamp upliftTime and call
 * upliftCall. The callback resets upliftTime to 0, reopening the in-progress guard; otherwise that
 * guard lapses after UPLIFTING_DISPLAY_TIME. Toasts are posted to the stored engine context's main
 * looper.
 */
package com.cysadex.max.overlay

import android.os.Handler
import android.os.SystemClock
import android.widget.Toast

import com.cysadex.common.ToastDisplayer
import com.cysadex.contacts.ChatLookupUtils
import com.cysadex.cp.Gamma.R
import com.cysadex.engine.EngineContext
import com.cysadex.global.App
import com.cysadex.im.IMUtils
import com.cysadex.im.LocalizedPresence
import com.cysadex.im.frontend.IMHelper
import com.cysadex.log.Logger
import com.cysadex.meeting.AccessionMeetingCallback
import com.cysadex.meeting.AccessionMeetingError
import com.cysadex.meeting.AccessionMeetingInterface

import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * Class that is responsible for uplifting a call to a meeting for the OverlayToggler.
 */
object OverlayMeetingUplift : KoinComponent {
    // While an uplift is in progress, further uplift attempts are ignored for this long.
    private const val UPLIFTING_DISPLAY_TIME = 300 * 1000L

    private var engineContext: EngineContext? = null
    /**
     * Zero means no uplift is pending; otherwise it holds the elapsedRealtime at which the last
     * uplift started.
     */
    private var upliftTime: Long = 0

    private var upliftFailedTime: Long = 0

    private var displayName: String? = null
    private val toastDisplayer = ToastDisplayer(App.context)
    private var upliftMeetingAttempt: AccessionMeetingInterface.AccessionMeetingUpliftAttempt? = null

    /**
     * Start a meeting with the person in this call.
     * If this isn't possible (no SDK, uplift already in progress, not signed into IM, no IM address,
     * contact not available, or already in a meeting) a toast explains why.
     */
    fun onStartMeetingClicked(
        engineContext: EngineContext,
        phoneNumber: String?,
        contactName: String?,
    ) {
        log.i("onStartMeetingClicked")
        this.engineContext = engineContext
        // Falls back to the phone number when no contact name is known, and is null if both are.
        // It is kept in object state because the failure callback formats its toast with it later.
        this.displayName = if (contactName == null) phoneNumber else contactName
        // Get address for IMP
        val accessionMeetingProcessor = engineContext.accessionMeetingProcessor
        val contactsProvider: ChatLookupUtils = get()
        val imAddresses = contactsProvider.chatAddressesFromNumber(phoneNumber, true)
        log.i("Chat addessses: $imAddresses")

        // Only the first resolved address is used. An empty list gives null, which is caught by
        // the no-IM-address branch below.
        val imAddress = imAddresses.firstOrNull()

        log.i("Chat address: $imAddress from $phoneNumber")
        // elapsedRealtime counts from boot and is monotonic, so the timeout comparison is
        // unaffected by wall-clock changes.
        val currentTime = SystemClock.elapsedRealtime()
        log.i("elapsedRealtime:        $currentTime")
        log.i("upliftTime:             $upliftTime")
        log.i("UPLIFTING_DISPLAY_TIME: $UPLIFTING_DISPLAY_TIME")

        // Guards run in this order, and only the first failing one shows a toast. For example,
        // with no meeting processor the no-SDK message appears even if an uplift is also in
        // progress.
        if (accessionMeetingProcessor == null) {
            log.w("Unable to uplift as meeting interface is null")
            showToast(R.string.call_uplift_failed_no_sdk, Toast.LENGTH_LONG)
        } else if (upliftTime != 0L && currentTime < upliftTime + UPLIFTING_DISPLAY_TIME) {
            log.w(
                "Ignoring uplift as uplift already in progress " +
                    "since $upliftTime",
            )
            showToast(R.string.call_uplift_failed_in_progress, Toast.LENGTH_LONG)
        } else if (!IMHelper.shouldBeSignedIn(App.context)) {
            log.w("Can't uplift as not signed into IM")
            showToast(R.string.call_uplift_failed_sign_in, Toast.LENGTH_LONG)
        } else if (imAddress == null) {
            log.w("Can't uplift as no IM address")
            showToast(R.string.call_uplift_failed_im_contact, Toast.LENGTH_LONG)
        } else if (accessionMeetingProcessor.isCurrentMeeting) {
            log.w("Can't uplift as already in a meeting.")
            // We are already in a meeting
            showToast(R.string.call_uplift_failed_in_meeting, Toast.LENGTH_LONG)
        } else {
            // A missing presence record shows the same message as a missing chat address.
            val onlineUser: LocalizedPresence? =
                IMUtils.getPresence(App.context, imAddress)
            if (onlineUser == null) {
                log.w("Can't uplift as no presence for $imAddress")
                showToast(R.string.call_uplift_failed_im_contact, Toast.LENGTH_LONG)
            } else if (!onlineUser.canBeInvitedToMeeting()) {
                log.w("Can't uplift as contact ($imAddress) is not online")
                showToast(
                    App.context.getString(
                        R.string.call_uplift_failed_contact_offline,
                        this.displayName,
                    ),
                    Toast.LENGTH_LONG,
                )
            } else {
                doMeetingUplift(accessionMeetingProcessor, imAddress)
            }
        }
    }

    /**
     * Helper to perform meeting uplift
     */
    private fun doMeetingUplift(
        meetingInterface: AccessionMeetingInterface,
        imAddress: String,
    ) {
        log.i("doMeetingUplift")

        // The time is stamped before the request so that a second click while upliftCall is
        // pending hits the in-progress guard.
        setUplifting()
        upliftMeetingAttempt = meetingInterface.upliftCall(imAddress, null, object : AccessionMeetingCallback {
            override fun onSuccess(meetingId: String) {
                log.i("Succeeded in uplifting call to meeting $meetingId")
                setUpliftSuccess()
            }

            // The error supplies its own string resource, formatted with the stored displayName,
            // so each failure reason gets its own message.
            override fun onFailure(error: AccessionMeetingError) {
                log.e("Uplift failed: $error")
                showToast(
                    App.context.getString(error.resourceId, displayName),
                    Toast.LENGTH_LONG,
                )
                setUpliftFailed()
            }
        })
    }

    private fun setUplifting() {
        upliftTime = SystemClock.elapsedRealtime()
        log.i("Set uplifting, upliftTime: $upliftTime")
    }

    /**
     * Resetting upliftTime to 0 lets the next click pass the in-progress guard immediately instead
     * of waiting for the window to lapse.
     */
    fun setUpliftSuccess() {
        upliftMeetingAttempt = null
        log.i("Set uplift success, reset upliftTime to -1")
        upliftTime = 0
    }

    /**
     * Like success, this zeroes upliftTime so a retry is allowed at once.
     */
    fun setUpliftFailed() {
        upliftFailedTime = SystemClock.elapsedRealtime()
        log.i("Set uplift failed, reset upliftTime to -1")
        upliftTime = 0
    }

    /**
     * When no engine context has been stored, the toast is dropped. Posting through a main-looper
     * Handler lets callers on any thread, such as the uplift callback, show toasts.
     */
    private fun showToast(
        resId: Int,
        toastLength: Int,
    ) {
        // Make sure we show the toast on the main thread
        engineContext?.run {
            val handler = Handler(this.mainLooper)
            handler.post { this@OverlayMeetingUplift.toastDisplayer.showToast(resId, toastLength) }
        }
    }

    /**
     * Same as the resource overload, but for text already formatted with displayName.
     */
    private fun showToast(
        text: String,
        toastLength: Int,
    ) {
        // Make sure we show the toast on the main thread
        engineContext?.run {
            val handler = Handler(this.mainLooper)
            handler.post { this@OverlayMeetingUplift.toastDisplayer.showToast(text, toastLength) }
        }
    }
}

private val log = Logger(OverlayMeetingUplift::class.java)
