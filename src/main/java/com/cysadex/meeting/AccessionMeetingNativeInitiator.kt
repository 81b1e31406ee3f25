/*
 * Turns an ongoing native cellular call into a Zoom meeting, building on the ad-hoc meeting flow.
 * Construction starts watching cell-call state through a local broadcast receiver and also checks
 * the TelephonyManager call state directly. Any sign that the call has ended fails the uplift. The
 * invite is sent only after the server accepts an uplift-prepare request. An ACCEPT starts login
 * and join through a NativeJoinHandler that shares this instance's dial-out listener. The
 * uplift-execute request waits for two events, the dial-out ringing and the remote JOINED, and the
 * state in the InCallRepository moves through CONNECTING_AUDIO to SUCCESS, or to FAILED on any
 * teardown before completion.
 */
package com.cysadex.meeting

import android.content.Context
import android.content.IntentFilter
import android.telephony.TelephonyManager

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.cysadex.call.CellCallStatusChangeReceiver
import com.cysadex.call.CellCallStatusTracker
import com.cysadex.common.MailboxId
import com.cysadex.engine.EngineContextInterface
import com.cysadex.engine.UpliftData
import com.cysadex.log.Logger
import com.cysadex.nativevoice.InCallRepository
import com.cysadex.nativevoice.NativeUpliftState

import us.zoom.sdk.JoinMeetingOptions
import us.zoom.sdk.MeetingService

/**
 * Defines the meeting instance for an uplifting native Android call to Zoom
 */
// We piggyback some extra hooks on to the AccessionMeetingAdHoc class which we initiate.
class AccessionMeetingNativeInitiator(
    context: EngineContextInterface,
    private val meetingService: MeetingService,
    meetingProcessor: AccessionMeetingProcessor,
    id: String,
    displayName: String?,
    isCallUplift: Boolean) :
        AccessionMeetingAdHoc(context, meetingService, meetingProcessor,
                id, displayName, isCallUplift),
        NativeMeetingUplift {
    private val context: EngineContextInterface
    private val repository: InCallRepository
    /**
     * Holds the sender of the ACCEPT so that dialOutIsRinging can pass it to sendHostJoined; it
     * stays null until handleAccept runs.
     */
    private var acceptFrom: String? = null
    /**
     * Only dialOutComplete sets this. It decides whether destroy records FAILED and whether an
     * idle meeting is cancelled or destroyed.
     */
    private var upliftSuccess = false
    /**
     * joinedReceived and dialOutRinging together gate sendExecute: each handler checks the other
     * flag before setting its own, so the execute request goes out when the second of the two
     * events arrives.
     */
    private var joinedReceived = false
    private var dialOutRinging = false
    /**
     * Routes the dial-out ringing and completion events to the private handlers below; destroy
     * removes it from the meeting service.
     */
    private val dialOutListener = DialOutListener(
            this,
            { dialOutIsRinging() },
            { dialOutComplete() },
            meetingService,
            log)
    /**
     * Equal to the meeting id and sent with both the prepare and the execute requests.
     */
    private val correlator: String = id

    /**
     * Register to find out about call status changes. If the call is ever disconnected cancel the
     * uplift request with the server.
     */
    private val cellTracker: CellCallStatusTracker = object : CellCallStatusTracker {
        override fun onCellCallStatusChanged(inCall: Boolean) {
            // Until the receiver is unregistered (on ringing, reject or destroy), any report of
            // leaving the call fails the uplift.
            if (!inCall) {
                nativeMeetingUpliftError()
            }
        }
    }
    private val cellChangeReceiver: CellCallStatusChangeReceiver

    private fun unregisterCellChange() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cellChangeReceiver)
    }

    init {
        this.context = context
        this.repository = context.getInCallRepository()

        // The receiver is registered before the synchronous call-state check, so a drop that
        // happens just after the check is still reported.
        cellChangeReceiver = CellCallStatusChangeReceiver(cellTracker)
        LocalBroadcastManager.getInstance(this.context)
            .registerReceiver(cellChangeReceiver, IntentFilter("com.cysadex.cp.Gamma.pjsip.action.CELL_CALL_STATE"))

        val manager = context.getApplicationContext().getSystemService(
                Context.TELEPHONY_SERVICE)
        // For example, if the state is CALL_STATE_IDLE or CALL_STATE_RINGING, the uplift fails
        // during construction; if the service is not a TelephonyManager, the check is skipped.
        if (manager is TelephonyManager && manager.callState != TelephonyManager.CALL_STATE_OFFHOOK) {
            nativeMeetingUpliftError()
        }
    }

    override fun cancel() {
        // User cancellation uses the same failure path, reported as BACK_LEVEL_USER.
        handleUpliftFailed(AccessionMeetingError.BACK_LEVEL_USER)
    }

    override fun destroy() {
        meetingService.removeDialOutListener(dialOutListener)

        unregisterCellChange()

        // Any teardown before dialOutComplete leaves the repository in FAILED.
        if (!upliftSuccess) {
            repository.setUpliftState(NativeUpliftState.FAILED)
        }
        super.destroy()
    }

    /**
     * Empty, so the base listener setup does not run; the cell-call broadcast receiver covers call
     * loss instead.
     */
    override fun setupPhoneStateListener() {}

    override fun handleUpliftFailed(reason: AccessionMeetingError?) {
        // Order: end the current meeting, let the base report the reason, then run the ad-hoc
        // cancel handling.
        mMeetingProcessor.endCurrentMeeting(null, true)
        super.handleUpliftFailed(reason)
        // Use adhoc cancel state handler
        super.cancel()
    }

    /**
     * An idle meeting before dial-out completion is cancelled; after completion it is torn down
     * through destroy.
     */
    override fun handleMeetingIdleAfterConnected() {
        // If we are yet to uplift successfully we should cancel.
        if (!upliftSuccess) {
            // Use adhoc cancel state handler
            super.cancel()
        } else {
            destroy()
        }
    }

    override fun nativeMeetingUpliftError() {
        handleUpliftFailed(AccessionMeetingError.COMMPORTAL)
    }

    override fun handleAccept(from: String?) {
        log.i("Handling ACCEPT from " + from + " for meeting with ID " + id)
        acceptFrom = from

        // The join handler receives dialOutListener, so ringing and completion reach this
        // instance.
        attemptLoginAndJoin(NativeJoinHandler(this, meetingService,
                context, dialOutListener, log))
    }

    override fun handleReject(from: String?) {
        // A rejection marks FAILED and stops call monitoring before the base rejection handling
        // runs.
        repository.setUpliftState(NativeUpliftState.FAILED)

        unregisterCellChange()
        super.handleReject(from)
    }

    /**
     * The mailbox is looked up from the id in shared preferences; if prepare fails,
     * nativeMeetingUpliftError runs and the base invite is never sent.
     */
    override fun inviteToUplift(imAddress: String?) {
        // Prepare the uplift with the server; only invite once that has succeeded.
        context.getMailboxManager()
                .findWorkRequestManager(
                        MailboxId.getFromSharedPrefs(context)).sendUpliftPrepare(UpliftData(
                        UpliftKickCallback(
                                { nativeMeetingUpliftError() },
                                { super@AccessionMeetingNativeInitiator.inviteToUplift(imAddress) }),
                        correlator))
    }

    override fun getJoinMeetingOptions(): JoinMeetingOptions {
        val options = super.getJoinMeetingOptions()
        options.no_audio = true
        return options
    }

    override fun handleJoined(from: String?) {
        log.i("Handling JOINED from " + from + " for meeting with ID " + id)

        // Execute is sent here only if the dial-out already rang and this is the first JOINED;
        // setting the flag afterwards makes a repeated JOINED do nothing.
        if (dialOutRinging && !joinedReceived) {
            sendExecute()
        }
        joinedReceived = true
    }

    private fun dialOutIsRinging() {
        // Monitoring stops once the dial-out rings, so a cellular call ending after this point no
        // longer fails the uplift.
        unregisterCellChange()

        sendHostJoined(acceptFrom)

        if (joinedReceived) {
            sendExecute()
        }
        dialOutRinging = true
    }

    private fun dialOutComplete() {
        // This is the only place where upliftSuccess becomes true, and mUpliftCallback is notified
        // only if it is set.
        repository.setUpliftState(NativeUpliftState.SUCCESS)
        upliftSuccess = true
        mUpliftCallback?.onSuccess(id)
    }

    private fun sendExecute() {
        // CONNECTING_AUDIO is recorded before the request is sent; if execute fails the uplift
        // fails, and if it succeeds finishUplift runs.
        repository.setUpliftState(NativeUpliftState.CONNECTING_AUDIO)

        context.getMailboxManager()
                .findWorkRequestManager(MailboxId.getFromSharedPrefs(context)).sendUpliftExecute(UpliftData(
                        UpliftKickCallback(
                                { nativeMeetingUpliftError() },
                                { finishUplift() }),
                        correlator))
    }

    companion object {
        private val log = Logger(
                AccessionMeetingNativeInitiator::class.java)
    }
}
