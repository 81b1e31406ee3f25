package com.cysadex.meeting;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.cysadex.call.CallManagerInterface;
import com.cysadex.call.TrackedCall;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.MailboxId;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.im.ChatHolder;
import com.cysadex.im.GroupChatManager;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.XmppImProcessor;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.rating.NotificationChecker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.koin.java.KoinJavaComponent;

import us.zoom.sdk.DialOutStatusListener;
import us.zoom.sdk.JoinMeetingOptions;
import us.zoom.sdk.JoinMeetingParams;
import us.zoom.sdk.MeetingOptions;
import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingServiceListener;
import us.zoom.sdk.MeetingStatus;

/**
 * Represents an Accession meeting, whether or not it is currently in progress.
 */
class AccessionMeeting
{

    private static final int TIMEOUT = 15000; // The delay before checking for unresponsive invitees (15 seconds).
    private static final Logger sLog = new Logger(AccessionMeeting.class);
    final EngineContextInterface mContext;
    final AccessionMeetingProcessor mMeetingProcessor;
    private final TelephonyManager mTelephonyManager;
    final MeetingService mMeetingService;
    private final ToastDisplayer mToaster;
    private final Handler mHandler; // Used for post-delayed functions
    private final Resources mRes;
    final String mDisplayName;
    final boolean mCallUplift;
    private PhoneStateListener mPhoneStateListener;
    private MeetingServiceListener mMeetingServiceListener;
    private DialOut mDialOut;

    final String mId;
    final Map<IMRecipient, InviteeState> mInviteeStates = new HashMap<>();
    final Map<IMRecipient, ChatHolder> mInviteeChatHolders = new HashMap<>();

    private final Runnable mCheckUnresponsiveInvitees = new CheckUnresponsiveInvitees();

    TrackedCall mUpliftedCall;

    protected IMRecipient mUpliftingRecipient;

    protected AccessionMeetingCallback mUpliftCallback;

    MeetingState mMeetingState;

    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Let the notification checker know that a meeting has been used
            LocalBinderInterface localBinder = ((LocalBinderInterface) binder);
            NotificationChecker checker = localBinder.getNotificationChecker();
            checker.notifyOfUse(NotificationChecker.UseLocation.ACCESSION_MEETING);
            mContext.unbindService(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
        }
    };

    /**
     * Constructor.
     */
    AccessionMeeting(EngineContextInterface context,
                     MeetingService meetingService,
                     AccessionMeetingProcessor meetingProcessor,
                     String id,
                     String displayName,
                     boolean callUplift)
    {
        sLog.i("Creating AccessionMeeting object for id ", id);
        mContext = context;
        // This handler runs the unresponsive-invitee check on the meeting looper, not on whichever
        // thread called invite.
        mHandler = new Handler(mContext.getMeetingLooper());
        mToaster = new ToastDisplayer(mContext);
        mRes = mContext.getResources();
        mMeetingService = meetingService;
        mMeetingProcessor = meetingProcessor;
        mTelephonyManager = (TelephonyManager) mContext
                .getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        mId = id;
        mDisplayName = displayName;
        mCallUplift = callUplift;
        // cancel() reads UNKNOWN as a cancel arriving for an invite that was never seen.
        mMeetingState = MeetingState.UNKNOWN;
    }

    boolean isCallUplift()
    {
        return mCallUplift;
    }

    /*
     * Attempts to login if required, and then join the meeting that we have been invited to.
     * The meeting is joined whether or not the login succeeds.
     */
    void attemptLoginAndJoin(final AccessionMeetingHandler handler)
    {
        // Only an earlier join is guarded against. A meeting already REJECTED or CANCELLED still
        // goes on to log in and join.
        if (MeetingState.JOINED == mMeetingState)
        {
            sLog.i("Called join with handler ", handler, " but already joined: ", this);
            return;
        }

        // Both callbacks call join, so a login failure never stops the meeting from being joined.
        mMeetingProcessor.ensureLoggedIn(MailboxId.getFromSharedPrefs(mContext),
                new AccessionMeetingSdk.LoginCallback()
                {
                    @Override
                    public void onSuccess()
                    {
                        sLog.i("Successfully logged in - proceed to join the meeting");
                        join(handler);
                    }

                    @Override
                    public void onFailure(AccessionMeetingError error)
                    {
                        // We should be in an anonymous logged in state
                        sLog.w(
                               "Failed to login: " + error
                                       + ". This may be expected, proceed to join the meeting anonymously");
                        join(handler);
                    }
                }, false);
    }

    /*
     * Join the meeting that we have been invited to.
     */
    private void join(final AccessionMeetingHandler handler)
    {
        sLog.i("Joining meeting ", this);


        // The state is set to JOINED before the SDK call, so a repeat call to attemptLoginAndJoin
        // returns early even while this join is still pending. If the join fails, destroy()
        // removes the meeting from the processor, and the state is left as it is.
        mMeetingState = MeetingState.JOINED;

        // The phone-state and meeting-status listeners are registered before joinMeeting is
        // called, so status changes raised during or right after the join call still reach this
        // meeting.
        onJoinMeeting();
        setupPhoneStateListener();
        setupMeetingServiceListener(handler);

        int errorCode;
        // An ID made only of digits, such as "123456", joins by meeting number. Any ID containing
        // a non-digit, such as "team.room", is sent as a vanity ID.
        if (mId.matches("[0-9]+")) // Check if the ID is numeric, otherwise it is a personal link
        {
            sLog.i("Joining meeting with ID " + mId);
            errorCode = mMeetingService.joinMeeting(mContext, mId, mDisplayName, getMeetingOptions());
        }
        else
        {
            sLog.i("Joining meeting with personal link " + mId);
            JoinMeetingParams params = new JoinMeetingParams();
            params.vanityID = mId;
            params.displayName = mDisplayName;
            errorCode = mMeetingService.joinMeetingWithParams(mContext, params, getJoinMeetingOptions());
        }

        // Only 0 counts as success. Any other code reports SDK_FAILURE, shows a toast, tears down
        // the listeners and broadcasts null meeting values.
        if (errorCode == 0)
        {
            sLog.i("Succeeded joining meeting");
            mMeetingProcessor.onMeetingJoined(this);
        }
        else
        {
            sLog.e("Failed to join meeting with error code ", errorCode);

            if (handler != null)
            {
                handler.call(AccessionMeetingHandler.Result.SDK_FAILURE);
            }

            handleError(errorCode);
            destroy();
            mMeetingProcessor.broadcastMeetingValues(null);
        }
    }

    private void setupMeetingServiceListener(final AccessionMeetingHandler handler)
    {
        mMeetingServiceListener = new MeetingServiceListener()
        {
            // This flag belongs to one listener instance. It separates IDLE after INMEETING (a
            // normal end) from IDLE that arrives without ever connecting, which is handled like
            // FAILED.
            private boolean mIsConnected;

            @Override
            public void onMeetingStatusChanged(MeetingStatus status, int errorCode, int internalErrorCode)
            {
                sLog.i("Meeting ", AccessionMeeting.this, " status changed: ", status);

                if (status == MeetingStatus.MEETING_STATUS_INMEETING)
                {
                    mIsConnected = true;
                    // This stays 0 when there is no call manager, which also skips the microphone
                    // retrieval further down.
                    int activeCalls = 0;
                    CallManagerInterface callManager =
                            mContext.getCallManager();
                    // If the call manager is null, there are no calls to hang up
                    if (callManager != null)
                    {
                        // Hang up any active calls
                        activeCalls = callManager.getActiveCallCount();
                        sLog.i("Meeting connected with ", activeCalls, " calls active - hanging them up");
                        if (activeCalls > 0)
                        {
                            callManager.hangupAllCalls();
                        }
                    }
                    onJoinMeetingComplete();
                    sLog.i("Meeting: ", AccessionMeeting.this, " connected");

                    if (handler != null)
                    {
                        handler.call(AccessionMeetingHandler.Result.SUCCESS);
                    }

                    // If we hung up any active calls, we need to retrieve & reconnect the microphone.
                    if (activeCalls > 0)
                    {
                        // Hanging up the other calls can leave the microphone detached, so
                        // retrieval starts at once and backs off on failure.
                        tryRetrieveMicrophoneWithDelay(0);
                    }
                }
                else if (status == MeetingStatus.MEETING_STATUS_IDLE &&
                        mIsConnected)
                {
                    handleMeetingIdleAfterConnected();
                    mIsConnected = false;
                }
                else if (status == MeetingStatus.MEETING_STATUS_FAILED ||
                        status == MeetingStatus.MEETING_STATUS_IDLE)
                {
                    sLog.e(status == MeetingStatus.MEETING_STATUS_FAILED ? "Failed to connect to" : "Disconnected from",
                            " meeting: ", AccessionMeeting.this, " due to: error: ",
                            errorCode, " internal error: ", internalErrorCode);

                    if (handler != null)
                    {
                        // Error codes 0 and 21 are not reported as failures
                        if (errorCode == 0 ||
                                errorCode == 21)
                        {
                            handler.call(AccessionMeetingHandler.Result.SUCCESS);
                        }
                        else
                        {
                            handler.call(AccessionMeetingHandler.Result.SDK_FAILURE);
                        }
                    }

                    // Teardown runs whatever result the handler was given. The flag is reset so
                    // that a later IDLE is not taken for the end of a connected meeting.
                    destroy();
                    mIsConnected = false;
                }
            }
        };

        mMeetingService.addListener(mMeetingServiceListener);
    }

    // Stub for subclasses
    void onJoinMeetingComplete()
    {
    }

    // Can be overridden by subclasses
    protected void handleMeetingIdleAfterConnected()
    {
        // Subclasses that override this must call destroy() themselves, or the phone-state and
        // meeting listeners stay registered.
        sLog.i("Meeting: ", this, " disconnected");
        destroy();
    }

    // Keeps retrying, with a growing delay, until the microphone is retrieved
    private void tryRetrieveMicrophoneWithDelay(final int delay)
    {
        // The delay grows by 500 ms after each failure, giving 0, 500, 1000, 1500 ms and so on.
        // There is no attempt limit, and retrying stops only when tryRetrieveMicrophone returns
        // true.
        sLog.i("Delay ", delay, "ms before reconnecting audio");

        // A Handler built with no looper uses the looper of the calling thread, not the meeting
        // looper used by mHandler.
        new Handler().postDelayed(() ->
        {
            sLog.i("Reconnecting audio now...");

            if (mMeetingService.tryRetrieveMicrophone())
            {
                sLog.i("Reconnecting audio succeeded");
            }
            else
            {
                sLog.e("Reconnecting audio failed");
                tryRetrieveMicrophoneWithDelay(delay + 500);
            }
        }, delay);
    }

    // Pauses the meeting during a phone call and resumes it afterwards
    protected void setupPhoneStateListener()
    {
        mPhoneStateListener = new PhoneStateListener()
        {
            @Override
            public void onCallStateChanged(int state, String incomingNumber)
            {
                sLog.i("Call state changed: ", state);
                switch (state)
                {
                // Android delivers the current call state as soon as the listener registers, so
                // resume() may run once at setup even though nothing was paused.
                case TelephonyManager.CALL_STATE_IDLE:
                    resume();
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    pause();
                    break;
                }
            }
        };

        // Without a telephony service, phone calls never pause or resume the meeting.
        if (mTelephonyManager != null)
        {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    void onJoinMeeting()
    {
        // Bind to the service so that the use of a meeting is noted; the connection unbinds
        // once it has noted it.
        EngineContextInterface engContext = mContext;
        engContext.bindService(new Intent(engContext,
                        AccessionService.class),
                mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /*
     * Handles an error that occurred while joining.
     *
     * @param errorCode - Error code from MeetingService.
     * @post The user has been notified of the error via a Toast.
     */
    void handleError(int errorCode)
    {
        String errorString;

        // Codes not listed here, including negative ones, fall through to the unknown-error text.
        switch (errorCode)
        {
        case 1:
            errorString = mRes.getString(R.string.meeting_error_incorrect_meeting_number);
            break;
        case 4:
            errorString = String.format(mRes.getString(R.string.meeting_error_client_incompatible),
                    KoinJavaComponent.get(BrandingUtils.class).getAccessionMeetingName());
            break;
        case 3:
            errorString = mRes.getString(R.string.meeting_error_network_unavailable);
            break;
        case 2:
            errorString = mRes.getString(R.string.meeting_error_timeout);
            break;
        case 99:
            errorString = mRes.getString(R.string.meeting_error_invalid_arguments);
            break;
        default:
            errorString = mRes.getString(R.string.meeting_error_unknown);
            break;
        }

        // The chosen reason is passed as a format argument into the toast title string.
        mToaster.showToast(mRes.getString(R.string.meeting_error_title_failed_join_toast, errorString),
                Toast.LENGTH_LONG);
    }

    /*
     * Rejects this meeting invitation, possibly because it timed out.
     */
    void reject(boolean timeout)
    {
        sLog.i("Rejecting meeting ", this, timeout ? ", timeout" : "");

        mMeetingState = MeetingState.REJECTED;

        final Intent broadcast = new Intent()
                .setAction("com.cysadex.cp.Gamma.meetingaction.REJECTED_MEETING")
                .putExtra("meeting_id", mId);
        mContext.sendBroadcast(broadcast);

        mMeetingProcessor.didRejectOrCancelMeeting();
        destroy();
    }

    // Cancels this meeting invitation.
    void cancel()
    {
        // Either way, the meeting is still cancelled, broadcast and destroyed.
        if (mMeetingState != MeetingState.UNKNOWN)
        {
            sLog.i("Cancelling meeting ", this);
        }
        else
        {
            sLog.e("Received cancel for nonexistent meeting invite ", this);
        }

        mMeetingState = MeetingState.CANCELLED;

        final Intent broadcast = new Intent()
                .setAction("com.cysadex.cp.Gamma.meetingaction.CANCELED_MEETING")
                .putExtra("meeting_id", mId);
        mContext.sendBroadcast(broadcast);

        AccessionMeetingUtils.cancelNotification(mContext, AccessionMeetingUtils.NOTIFICATION_INCOMING_INVITATION);

        mMeetingProcessor.didRejectOrCancelMeeting();
        destroy();
    }

    void pause()
    {
        sLog.i("Pausing meeting ", this);
        mMeetingService.pauseCurrentMeeting();
    }

    void resume()
    {
        sLog.i("Resuming meeting ", this);
        mMeetingService.resumeCurrentMeeting();
    }

    /*
     * Uplift an existing call to a meeting.
     * @param address The address of the other participant in the call
     * @param upliftCallback Called on success/failure
     * @param upliftedCall The call being uplifted, may be null
     * @post We invite the given address to join the meeting
     */
    void upliftCall(String address, AccessionMeetingCallback upliftCallback, TrackedCall upliftedCall)
    {
        sLog.i("Uplifting calling with address ", address);

        mUpliftCallback = upliftCallback;

        // With a null call, the uplift invite is still sent. Only the marking of the call is
        // skipped, so there is nothing for handleUpliftFailed to unmark later.
        if (upliftedCall != null)
        {
            setUpliftedCall(upliftedCall);
            upliftedCall.setUpliftingToMeeting(true);
        }

        inviteToUplift(address);
    }

    protected void inviteToUplift(String address)
    {
        IMRecipient recipient = IMRecipient.fromJid(null, address);
        mUpliftingRecipient = recipient;
        Map<String, Object> headers = new HashMap<>();
        // These headers are sent only on uplift invites. invite(Set) passes null headers.
        headers.put("AutoAccept", true); // other party auto-accept this meeting invite
        headers.put("CallUplift", true);
        invite(headers, recipient);
    }

    /*
     * Dial out to a participant in the meeting
     * Does nothing if a dial-out is already in progress or this meeting is not the one in progress.
     * @param recipient - person to dial out to
     * @post Someone is being dialled out to
     */
    void dialOut(final IMRecipient recipient)
    {
        // Returns without any callback, so the caller gets no signal that the dial-out was
        // skipped.
        if (mMeetingService.isDialOutInProgress() || !mMeetingProcessor.isInMeeting(this))
        {
            return;
        }

        // Only one dial-out is tracked at a time. The isDialOutInProgress check above keeps a
        // second call from replacing this one while the first is still running.
        mDialOut = new DialOut(recipient.getNumber(),
                               recipient.getNameForDisplay(KoinJavaComponent.get(CommPortalPhoneNumberUtil.class)));

        mMeetingService.addDialOutListener(new DialOutStatusListener()
        {
            final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    // This receiver runs last. If the result code is still the initial one, no other
                    // receiver handled the state change, so show a toast for an error state.
                    if ("com.cysadex.cp.Gamma.meeting.action.DIAL_OUT_STATE_CHANGE".equals(intent.getAction()) &&
                            getResultCode() == 1 &&
                            mId.equals(intent.getStringExtra("meeting id")))
                    {
                        DialOutState state = (DialOutState) intent.getSerializableExtra("dial-out state");
                        if (state.isError())
                        {
                            String toastMessage = state.getStatusText(context);
                            if (toastMessage != null)
                            {
                                sLog.i("Show toast for unhandled dial-out error, state: ", state);
                                new ToastDisplayer(context).showToast(toastMessage, Toast.LENGTH_LONG);
                            }
                        }
                    }
                }
            };

            @Override
            public void onDialOutStatusChanged(int status)
            {
                sLog.i("Dial-out state changed: ", status);

                // The broadcast is sent before mDialOut is cleared, because sendBroadcast reads
                // mDialOut's state. Once the dial-out ends, getDialOut returns null until the next
                // dialOut.
                mDialOut.setState(DialOutState.fromZoomStatusCode(status));
                sendBroadcast();

                if (!mDialOut.getState().isInProgress())
                {
                    // If the dial-out is no longer in progress, then we're good to remove the DialOutListener
                    mMeetingService.removeDialOutListener(this);

                    // And clear the dial-out ready for the next one.
                    mDialOut = null;
                }
            }

            /**
             * Broadcasts the dial-out state as an ordered broadcast, with the toast receiver above as the final receiver.
             */
            private void sendBroadcast()
            {
                // 1 is passed as the initial result code that the final receiver checks. Any
                // earlier receiver that sets another result code stops the fallback toast.
                mContext.sendOrderedBroadcast(
                        new Intent("com.cysadex.cp.Gamma.meeting.action.DIAL_OUT_STATE_CHANGE")
                                .putExtra("meeting id", mId)
                                .putExtra("dial-out state", mDialOut.getState()),
                        null,
                        broadcastReceiver,
                        null,
                        1,
                        null,
                        null);
            }
        });

        sLog.i("Attempting dial-out to: ", recipient);
        mMeetingService.dialOutUser(mDialOut.getNumber(), mDialOut.getDisplayName(), false);
    }

    /*
     * Cancel current dial out.
     */
    void cancelDialOut()
    {
        sLog.i("Attempting to cancel dial-out");

        if (mMeetingService.isDialOutInProgress() && mMeetingProcessor.isInMeeting(this))
        {
            mMeetingService.cancelDialOut(false);
        }
    }

    /*
     * Returns the current dial out.
     */
    DialOut getDialOut()
    {
        return mDialOut;
    }

    /*
     * Invites one or more people to the meeting.
     * If the recipient is an individual, it will be invited. If it is a group, then all individuals
     * from that group will be invited.
     * @post The recipients are in "INVITED" invitee states. invitee chat holders are set.
     *
     * @param recipients - People to invite.
     */
    void invite(Set<IMRecipient> recipients)
    {
        sLog.i("Inviting participants ", recipients, " to meeting with ID ", mId);
        // Plain invites carry no extra headers.
        invite(null, recipients.toArray(new IMRecipient[recipients.size()]));
    }

    private void invite(Map<String, Object> headers, IMRecipient... recipients)
    {
        for (IMRecipient recipient : recipients)
        {
            // One chat holder is built per recipient. All the individuals expanded from a group
            // share it, and later special messages to them go through it.
            ChatHolder chatHolder = createChatHolder(recipient);

            if (chatHolder != null)
            {
                // This lock guards both maps. The ack, accept and reject handlers take the same
                // lock before they change invitee states.
                synchronized (mInviteeStates)
                {
                    for (IMRecipient invitee : getIndividualInvitees(recipient))
                    {
                        // put overwrites any earlier state, so re-inviting someone who had
                        // ACCEPTED or REJECTED sets them back to INVITED. A recipient listed twice
                        // gets a second invite message.
                        mInviteeStates.put(invitee, InviteeState.INVITED);
                        mInviteeChatHolders.put(invitee, chatHolder);
                        mMeetingProcessor.sendSpecialMessage(chatHolder, mId, "Invite", false, invitee.getAddress(), headers);
                    }
                }
            }
            else
            {
                // A recipient with no chat gets no invitee state entry and no invite message.
                sLog.e("Failed to invite " + recipient + ". No chat found.");
            }
        }

        // Removing before posting keeps only one pending check. Each invite call pushes the check
        // back, so invites sent 10 s apart are both checked 15 s after the second one.
        mHandler.removeCallbacks(mCheckUnresponsiveInvitees);
        mHandler.postDelayed(mCheckUnresponsiveInvitees, TIMEOUT);
    }

    private class CheckUnresponsiveInvitees implements Runnable
    {
        @Override
        public void run()
        {
            // Log if some invitations were not acknowledged.
            synchronized (mInviteeStates)
            {
                if (mInviteeStates.containsValue(InviteeState.INVITED))
                {
                    sLog.i("Some invitations for meeting ", mId, " were not delivered.", mInviteeStates);
                }
            }

            // Fail the call uplift if the invite to the uplifted party was never acknowledged
            if (mUpliftingRecipient != null)
            {
                InviteeState inviteeState;
                synchronized (mInviteeStates)
                {
                    inviteeState = mInviteeStates.get(mUpliftingRecipient);
                }
                sLog.i("Call uplift state is ", inviteeState);

                // Only an invite that is still unacknowledged fails the uplift. An uplift that was
                // acknowledged but not accepted is not timed out here.
                if (InviteeState.INVITED == inviteeState)
                {
                    handleUpliftFailed(AccessionMeetingError.BACK_LEVEL_USER);
                }
            }

        }
    }

    /*
     * Gets the individual users to invite from the specified IMRecipient, which may be an individual or a group.
     * @return List of IMRecipients, none of which are groups.
     */
    List<IMRecipient> getIndividualInvitees(IMRecipient recipient)
    {
        List<IMRecipient> individualInvitees = new ArrayList<IMRecipient>();

        // A group is expanded into its participant JIDs. An empty group gives an empty list, so no
        // messages go out, but the unresponsive-invitee timer is still restarted.
        if (GroupChatManager.isGroupChatRoomId(recipient.getAddress()))
        {
            for (String address : GroupChatManager.getParticipantTableJids(mContext, recipient.getAddress()))
            {
                individualInvitees.add(IMRecipient.fromJid(null, address));
            }
        }
        else
        {
            individualInvitees.add(recipient);
        }

        return individualInvitees;
    }

    /*
     * Create or get the chat holder for the chat window that this user is a part of
     * @param recipient      - The user or group to invite
     * @return The chat holder for the 1-1 or group chat, or null if there is no chat
     */
    ChatHolder createChatHolder(IMRecipient recipient)
    {
        String address = recipient.getAddress();
        XmppImProcessor imProcessor = (XmppImProcessor) mContext.getIMProcessor();

        // Returns null when the group chat or the one-to-one chat cannot be found, and the caller
        // skips that recipient.
        if (GroupChatManager.isGroupChatRoomId(address))
        {
            MultiUserChat muc = imProcessor.getMultiUserChat(address);

            if (muc != null)
            {
                 return new ChatHolder(muc);
            }
        }
        else
        {
            Chat chat = imProcessor.getChatForMeeting(IMSystemHolder.getIMSystem(mContext).imAddressToJid(address));

            if (chat != null)
            {
                return new ChatHolder(chat);
            }
        }

        return null;
    }

    /*
     * Handles the acknowledgement for the specified address.
     * @pre We invited this address previously
     * @param address - Address from which to receive acknowledgement.
     * @post If we were in the INVITED state the peer will be in state
     *       INVITE_ACKNOWLEDGED, otherwise settings will remain unchanged
     */
    void handleInviteAck(String address)
    {
        sLog.i("Handling ACK from ", address, " for meeting with ID ", mId);

        synchronized (mInviteeStates)
        {
            for (IMRecipient invitee : mInviteeStates.keySet())
            {
                // The address must match exactly. Only an invitee still in INVITED moves to
                // INVITE_ACKNOWLEDGED, so a late ack never downgrades ACCEPTED or REJECTED.
                if (invitee.getAddress().equals(address) && InviteeState.INVITED.equals(mInviteeStates.get(invitee)))
                {
                    mInviteeStates.put(invitee, InviteeState.INVITE_ACKNOWLEDGED);
                    break;
                }
            }
        }
    }

    /*
     * Handles an acceptance.
     * @pre We invited this address previously
     * @param address  - Address from which to receive acceptance.
     * @post The user is in the ACCEPTED state
     */
    void handleAccept(String address)
    {
        sLog.i("Handling ACCEPT from ", address, " for meeting with ID ", mId);

        if (mUpliftingRecipient != null
                && mUpliftingRecipient.getAddress().equals(address)
                && mUpliftCallback != null)
        {
            // We have been trying to uplift the other party to a meeting.
            // They have accepted. Assume they are joining.
            mUpliftCallback.onSuccess(mId);
        }

        // This marks the first invitee with a matching address as ACCEPTED, whatever its previous
        // state was, including REJECTED.
        sendHostJoined(address);
    }

    // Can be overridden by subclasses
    protected void sendHostJoined(String address)
    {
        synchronized (mInviteeStates)
        {
            for (IMRecipient invitee : mInviteeStates.keySet())
            {
                if (invitee.getAddress().equals(address))
                {
                    mInviteeStates.put(invitee, InviteeState.ACCEPTED);
                    // Only send Host Joined for call uplift
                    if (mCallUplift)
                    {
                        mMeetingProcessor.sendSpecialMessage(mInviteeChatHolders.get(invitee),
                                                             mId, "HostJoined", false, address, null);
                    }
                    break;
                }
            }
        }
    }

    /*
     * Handles a joined special message from a peer that has joined the meeting. Joins the meeting.
     * @param address - Address of the peer that we received a "joined" special message from.
     */
    void handleJoined(String address)
    {
        sLog.i("Handling JOINED from ", address, " for meeting with ID ", mId);
        finishUplift();
        // A null handler means no result is reported. If the meeting is already joined, the join
        // is skipped, but the participant-joined broadcast is still sent.
        attemptLoginAndJoin(null);
    }

    // Can be overridden by subclasses
    protected void finishUplift()
    {
        sLog.d("Finishing uplift");
        final Intent broadcast = new Intent()
                .setAction("com.cysadex.cp.Gamma.meeting.action.PARTICIPANT_JOINED_MEETING")
                .putExtra("meeting id", mId);
        mContext.sendBroadcast(broadcast);
    }

    /*
     * Handles a rejection of a meeting invite.
     * @param address - Address of group or user to reject the meeting invite from.
     * @post The first invitee with that address is in REJECTED state
     */
    void handleReject(String address)
    {
        sLog.i("Handling REJECT from ", address, " for meeting with ID ", mId);

        synchronized (mInviteeStates)
        {
            for (IMRecipient invitee : mInviteeStates.keySet())
            {
                if (invitee.getAddress().equals(address))
                {
                    mInviteeStates.put(invitee, InviteeState.REJECTED);
                    break;
                }
            }
        }

        // The invitee state is updated before the uplift check, so it records REJECTED even when
        // there is no uplift in progress.
        if (mUpliftingRecipient != null
                && mUpliftingRecipient.getAddress().equals(address)
                && mUpliftCallback != null)
        {
            // We have been trying to uplift the other party to a meeting.
            // They have rejected the offer to join.  We have failed.
            sLog.i("Uplift failed as other end rejected us ", address);
            handleUpliftFailed(AccessionMeetingError.USER_REJECTED);
        }
    }

    /**
     * This method handles any failure in call uplift.
     */
    void handleUpliftFailed(AccessionMeetingError error)
    {
        // The callback is cleared so that failure is reported at most once, whether it comes from
        // the timeout check or from a reject. The recipient is cleared as well, so a later timer
        // run does not check it again.
        if (mUpliftCallback != null)
        {
            mUpliftCallback.onFailure(error);
            mUpliftCallback = null;
        }
        mUpliftingRecipient = null;

        // Take the uplifting mark off the call!
        if (mUpliftedCall != null)
        {
            mUpliftedCall.setUpliftingToMeeting(false);
        }
    }

    // clean up listeners
    void destroy()
    {
        sLog.i("Destroying meeting ", this);

        // LISTEN_NONE unregisters the call-state listener, so calls stop pausing this meeting.
        if (mTelephonyManager != null && mPhoneStateListener != null)
        {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        if (mMeetingServiceListener != null)
        {
            mMeetingService.removeListener(mMeetingServiceListener);
        }

        // The meeting is removed by its ID, so teardown also takes it out of the processor's
        // tracking.
        mMeetingProcessor.removeMeeting(mId);
    }

    /**
     * This must be kept identical to getJoinMeetingOptions. The numeric-ID join uses these options
     * and the personal-link join uses the other set, so a change made to only one set applies to
     * only one kind of join.
     */
    private MeetingOptions getMeetingOptions()
    {
        MeetingOptions meetingOptions = new MeetingOptions();
        meetingOptions.no_invite = false;
        meetingOptions.no_driving_mode = false;
        meetingOptions.no_meeting_end_message = true;
        meetingOptions.no_titlebar = false;
        meetingOptions.no_bottom_toolbar = false;
        meetingOptions.no_dial_in_via_phone = true;
        meetingOptions.no_dial_out_to_phone = false;
        meetingOptions.no_disconnect_audio = true;
        return meetingOptions;
    }

    protected JoinMeetingOptions getJoinMeetingOptions()
    {
        JoinMeetingOptions meetingOptions = new JoinMeetingOptions();
        meetingOptions.no_invite = false;
        meetingOptions.no_driving_mode = false;
        meetingOptions.no_meeting_end_message = true;
        meetingOptions.no_titlebar = false;
        meetingOptions.no_bottom_toolbar = false;
        meetingOptions.no_dial_in_via_phone = true;
        meetingOptions.no_dial_out_to_phone = false;
        meetingOptions.no_disconnect_audio = true;
        return meetingOptions;
    }

    MeetingState getMeetingState()
    {
        return mMeetingState;
    }

    enum MeetingState
    {
        UNKNOWN,
        INVITED,
        CANCELLED,
        JOINED,
        REJECTED,
        ENDED
    }

    enum InviteeState
    {
        INVITED,
        INVITE_ACKNOWLEDGED,
        ACCEPTED,
        REJECTED,
        CANCELLED
    }

    String getId()
    {
        return mId;
    }

    @Override
    public String toString()
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<");
        stringBuilder.append("AccessionMeeting");
        stringBuilder.append(": ");
        stringBuilder.append(hashCode());
        stringBuilder.append(" ID: ");
        stringBuilder.append(mId);
        stringBuilder.append(" State: ");
        stringBuilder.append(mMeetingState);
        stringBuilder.append(" Display Name: ");
        // toString appears in log lines, so the display name is hashed rather than written in
        // plain text.
        stringBuilder.append(LogHasher.logHasher(mDisplayName));
        stringBuilder.append(">");
        return stringBuilder.toString();
    }

    void setUpliftedCall(TrackedCall upliftedCall)
    {
        mUpliftedCall = upliftedCall;
    }
}
