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
import com.cysadex.im.ChatHolder
import com.cysadex.log.Logger
import com.cysadex.nativevoice.InCallRepository
import com.cysadex.nativevoice.NativeUpliftState

import us.zoom.sdk.JoinMeetingOptions
import us.zoom.sdk.MeetingService

/**
 * Defines the meeting instance for a join from an uplift of a native Android call to Zoom
 */
// We piggyback some extra hooks on to the AccessionMeetingFromIm class which we notify of.
class AccessionMeetingNativeReceiver(
        context: EngineContextInterface,
        private val meetingService: MeetingService,
        meetingProcessor: AccessionMeetingProcessor,
        chatHolder: ChatHolder,
        id: String,
        from: String,
        displayName: String?,
        autoAccept: Boolean,
        isCallUplift: Boolean,
        version: Int) :
        AccessionMeetingFromIm(context, meetingService, meetingProcessor, chatHolder,
                id, from, displayName, autoAccept, isCallUplift, version),
        NativeMeetingUplift {
    private val context: EngineContextInterface
    private val repository: InCallRepository

    private var upliftSuccess = false
    private val dialOutListener = DialOutListener(
            this,
            { dialOutIsRinging() },
            { dialOutComplete() },
            meetingService,
            log)

    /**
     * Register to find out about call status changes. To ensure the call only is uplifted if
     * actually in a call, check the call status immediately and if after we query the call status
     * is no longer "in a call" we will be notified and cancel the uplift request with the server.
     */
    private val cellTracker: CellCallStatusTracker = object : CellCallStatusTracker {
        override fun onCellCallStatusChanged(inCall: Boolean) {
            if (!inCall) {
                nativeMeetingUpliftError()
            }
        }
    }
    private val cellChangeReceiver: CellCallStatusChangeReceiver
    private val correlator: String = id

    private fun unregisterCellChange() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(cellChangeReceiver)
    }

    /**
     * The receiver is registered before the call state is read, so a hang-up after the check is
     * still caught. If not off-hook now, the uplift fails immediately; a missing TelephonyManager
     * skips the check.
     */
    init {
        this.context = context
        this.repository = context.getInCallRepository()


        cellChangeReceiver = CellCallStatusChangeReceiver(cellTracker)
        LocalBroadcastManager.getInstance(this.context)
            .registerReceiver(cellChangeReceiver, IntentFilter("com.cysadex.cp.Gamma.pjsip.action.CELL_CALL_STATE"))

        val manager = this.context.getApplicationContext().getSystemService(
                Context.TELEPHONY_SERVICE)
        if (manager is TelephonyManager && manager.callState != TelephonyManager.CALL_STATE_OFFHOOK) {
            nativeMeetingUpliftError()
        }
    }

    override fun destroy() {
        // Remove the dial out listener on destruction
        meetingService.removeDialOutListener(dialOutListener)

        unregisterCellChange()

        // Destroying before dialOutComplete leaves the repository marked FAILED.
        if (!upliftSuccess) {
            repository.setUpliftState(NativeUpliftState.FAILED)
        }
        super.destroy()
    }

    override fun setupPhoneStateListener() {
        // Do not listen for phone state changes during a native uplift
    }

    /**
     * After ending the meeting and the base failure handling, a "Cancel" special message goes to
     * mFrom over the chat before teardown.
     */
    override fun handleUpliftFailed(reason: AccessionMeetingError?) {
        mMeetingProcessor.endCurrentMeeting(null, true)
        super.handleUpliftFailed(reason)
        mMeetingProcessor.sendSpecialMessage(mChatHolder, mId, "Cancel", false, mFrom, null)
        destroy()
    }

    override fun nativeMeetingUpliftError() {
        mMeetingProcessor.endCurrentMeeting(null, true)
        handleUpliftFailed(AccessionMeetingError.COMMPORTAL)
    }

    /**
     * Calls the base handleUpliftFailed, not this class's override, so no "Cancel" message is sent
     * and nothing is destroyed here; the invite is rejected instead.
     */
    private fun nativeMeetingPrepareError() {
        mMeetingProcessor.endCurrentMeeting(null, true)
        // We still need to cancel the notification if we fail at prepare
        super.handleUpliftFailed(AccessionMeetingError.COMMPORTAL)
        reject(false)
    }

    override fun handleHostJoined() {
        // Only acts while waiting for the host; once joining starts, other waiting invites are
        // rejected.
        if (isAwaitingHost) {
            attemptLoginAndJoin(NativeJoinHandler(this, meetingService,
                    context, dialOutListener, log))

            // Reject any invites if one is already waiting
            mMeetingProcessor.rejectWaitingMeetings()
        }
    }

    override fun getJoinMeetingOptions(): JoinMeetingOptions {
        val options = super.getJoinMeetingOptions()
        // Joins without Zoom audio; the call's audio follows the dial-out tracked by
        // dialOutListener.
        options.no_audio = true
        return options
    }

    override fun handleUpliftInvite() {
        // Prepare the uplift with the server before handling the invite.
        context.getMailboxManager()
                .findWorkRequestManager(
                        MailboxId.getFromSharedPrefs(context)).sendUpliftPrepare(UpliftData(
                        UpliftKickCallback(
                                { nativeMeetingPrepareError() },
                                {
                                    // STARTING_MEETING is set only once prepare succeeds, before
                                    // the base invite handling runs.
                                    repository.setUpliftState(NativeUpliftState.STARTING_MEETING)
                                    super@AccessionMeetingNativeReceiver.handleUpliftInvite()
                                }),
                        correlator))
    }

    override fun onJoinMeetingComplete() {
        // Do nothing - the base handling is run from dialOutIsRinging instead.
    }

    // Called once the dial out is ringing.
    private fun dialOutIsRinging() {
        // From here on a cell call ending no longer fails the uplift.
        unregisterCellChange()

        // The base join completion is deferred to this point, since onJoinMeetingComplete is a
        // no-op in this class.
        super.onJoinMeetingComplete()

        // Tell the server to execute the uplift
        repository.setUpliftState(NativeUpliftState.CONNECTING_AUDIO)

        // Execute is sent as soon as this side's dial-out rings, with no wait for JOINED. Its
        // success callback is empty; SUCCESS is set only by dialOutComplete.
        context.getMailboxManager()
                .findWorkRequestManager(MailboxId.getFromSharedPrefs(context)).sendUpliftExecute(UpliftData(
                        UpliftKickCallback(
                                { nativeMeetingUpliftError() },
                                { }),
                        correlator))
    }

    /**
     * Only the repository state and the success flag change here; no uplift callback is invoked.
     */
    private fun dialOutComplete() {
        repository.setUpliftState(NativeUpliftState.SUCCESS)
        upliftSuccess = true
    }

    companion object {
        private val log = Logger(
                AccessionMeetingNativeReceiver::class.java)
    }
}
