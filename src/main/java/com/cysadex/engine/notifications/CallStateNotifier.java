package com.cysadex.engine.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Parcelable;

import androidx.core.app.NotificationCompat;

import com.cysadex.call.RegistrationStateListener;
import com.cysadex.calljump.CallStatus;
import com.cysadex.calljump.frontend.CallPullActivity;
import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PJSUA;

import us.zoom.sdk.MeetingStatus;

/**
 * Shows the call-pull notification for the call status received in evaluate(), and hides it
 * whenever any suppressing condition holds.
 */
public class CallStateNotifier {

    private static final Logger sLog = new Logger(CallStateNotifier.class);

    private final Context mContext;

    // Handle to the notification manager to display the notification
    private final NotificationManager mNotificationManager;

    private long mMailboxId;

    /**
     * Starts false, so nothing is shown until a registration change reports ACTIVE.
     */
    private boolean mSoftPhoneRegistered;

    private CallStatus mCallStatus;

    private Handler mHandler;
    private boolean mCallIsWithOurVoicemail;
    private boolean mInMeetingOrConnecting;

    private Handler mHandlerLongStop;


    /**
     * Receives the no-calls-in-progress broadcasts sent from the dialer.
     * This will indicate when a call has been completed and we shouldn't show the call pull notification anymore.
     * If the call was rejected, then we assume it is because it was connected to our messaging provider, and set a flag to indicate that
     * we are on a call that should not trigger a notification
     */
    private AccessionLocalBroadcastReceiver mNoCallBroadcastReceiver = new AccessionLocalBroadcastReceiver("com.cysadex.cp.Gamma.pjsip.NoCallsInProgress") {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (action.equals(intent.getAction())) {
                boolean wasRejected = intent.getBooleanExtra("com.cysadex.cp.Gamma.pjsip.Rejecting", false);

                sLog.i("Received no calls in progress broadcast", wasRejected ? " signalling rejected" : "");

                // if the last call was rejected, then we assume it was for our voicemail.
                if (wasRejected) {
                    setVoicemailIndicator();
                }

                maybeShowNotification();
            }
        }
    };
    private BroadcastReceiver mMeetingStateReceiver;

    public CallStateNotifier(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNoCallBroadcastReceiver.register(mContext);
        mMeetingStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sLog.i("Received broadcast, action: ", intent.getAction());
                if ("com.cysadex.cp.Gamma.meetingaction.MEETING_STATE_CHANGE".equals(intent.getAction())) {
                    MeetingStatus meetingStatus = (MeetingStatus) intent.getSerializableExtra("meeting state");
                    sLog.i("Meeting status: ", meetingStatus);
                    // Only the in-meeting and connecting states suppress the notification. Any
                    // other status, including a missing extra (null), clears the flag.
                    mInMeetingOrConnecting = meetingStatus == MeetingStatus.MEETING_STATUS_INMEETING ||
                            meetingStatus == MeetingStatus.MEETING_STATUS_CONNECTING;
                    maybeShowNotification();
                }
            }
        };
        mContext.registerReceiver(mMeetingStateReceiver, new IntentFilter("com.cysadex.cp.Gamma.meetingaction.MEETING_STATE_CHANGE"));
    }


    void evaluate(Intent intent) {
        sLog.d("Evaluate called");
        Parcelable[] callStatusParcels = intent.getParcelableArrayExtra("com.cysadex.cp.Gamma.CallStatus");
        // -1 when the intent carries no mailbox ID.
        mMailboxId = intent.getLongExtra("com.cysadex.cp.Gamma.MailboxId", -1);
        mCallStatus = CallStatus.fetchActiveCallFromParcel(callStatusParcels);
        maybeShowNotification();
    }

    /**
     * Synchronized because receivers, delayed handler callbacks and direct calls all reach it.
     * Show and hide use the same ID, so the notification is replaced or removed rather than
     * duplicated.
     */
    private synchronized void maybeShowNotification() {
        // A significant EAS error on the current errors entry also hides this notification.
        ErrorsIntent.ErrorsMailbox error = (ErrorsIntent.ErrorsMailbox) ErrorsIntent.get().triggered(mContext);
        boolean easError = (error != null) && error.isEasError();
        if ((mCallStatus == null) || PJSUA.isActiveCall() || mCallIsWithOurVoicemail || mInMeetingOrConnecting || !mSoftPhoneRegistered || easError) {
            // Either there is no call state, we aren't registered on softphone, or there is an active call or we are connecting to voicemail.
            // Notification should not be shown.
            sLog.i("Hide ", getId(), " notification. ", "No call state ", (mCallStatus == null),
                    ", in call ", PJSUA.isActiveCall(), ", in call with voicemail ", mCallIsWithOurVoicemail,
                    ", in meeting ", mInMeetingOrConnecting, ", not registered ", !mSoftPhoneRegistered, ", EAS errors ", easError);
            // The ID is the NotificationID ordinal, so reordering that enum changes which
            // notification this cancels.
            mNotificationManager.cancel(getId().ordinal());
        } else {
            // Have a single call state and no active call, so show the notification.
            sLog.i("Have single call state, show ", getId(), " notification");
            showCallStateNotification(mCallStatus, mMailboxId);
        }
    }

    private void showCallStateNotification(CallStatus callStatus, long mailboxId) {
        String notificationText = mContext.getString(R.string.dialer_call_jump);
        String notificationTitle = mContext.getString(R.string.BRAND_NAME);
        Intent intent = new Intent(mContext, CallPullActivity.class);

        intent.putExtra("com.cysadex.cp.Gamma.MailboxId", mailboxId);
        intent.putExtra("com.cysadex.cp.Gamma.CallStatus", callStatus);
        intent.addFlags(0);

        // Request code 0 with FLAG_UPDATE_CURRENT means each show refreshes the extras of the same
        // pending intent instead of adding a new one.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(mContext, "call_channel")
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.notify_icon_call_to_pull)
                .setTicker(notificationText)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .build();

        mNotificationManager.notify(getId().ordinal(), notification);
    }


    void softphoneCallStateChange(int callState) {
        sLog.d("Softphone call state change ", callState);
        // We don't want to show an incoming call notification while there is an active call
        // because we will miss the call in progress notification as it will show after this
        // If there is no currently active call, then we want to show the notification, but we
        // have to wait for a second before doing so to avoid notification flashing
        if (!PJSUA.isActiveCall()) {
            // Drops any pending delayed check, so a burst of state changes yields a single check
            // 1000 ms after the last change.
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
            }
            sLog.d("Not in call, delay notification");
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one.
            mHandler = new Handler();
            mHandler.postDelayed(this::maybeShowNotification, 1000);
        } else {
            maybeShowNotification();
        }
    }

    void registrationStateChange(RegistrationStateListener.RegistrationState registrationState) {
        sLog.d("Registration state change, now ", registrationState);
        mSoftPhoneRegistered = registrationState == RegistrationStateListener.RegistrationState.ACTIVE;
        maybeShowNotification();
    }

    NotificationID getId() {
        return NotificationID.CALL_STATE;
    }

    /**
     * Clear this notification and remove receivers
     */
    void clear() {
        // Receivers are set to null after unregistering, so a second clear() does nothing more.
        // This class never registers them again afterwards.
        mNotificationManager.cancel(getId().ordinal());
        mSoftPhoneRegistered = false;
        mCallStatus = null;
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        if (mNoCallBroadcastReceiver != null) {
            mNoCallBroadcastReceiver.unregister(mContext);
            mNoCallBroadcastReceiver = null;
        }
        if (mMeetingStateReceiver != null) {
            mContext.unregisterReceiver(mMeetingStateReceiver);
            mMeetingStateReceiver = null;
        }
    }



    /**
     * Used as an indication that an incoming VoIP call accepted by the
     * dialer has actually been rejected because it was associated with our voicemail.
     */
    protected void setVoicemailIndicator() {
        mCallIsWithOurVoicemail = true;
        // The timer is not restarted while one is already pending, so the 10 s run from the first
        // rejection.
        if (mHandlerLongStop == null) {
            sLog.i("Starting longstop timer");
            mHandlerLongStop = new Handler();
            mHandlerLongStop.postDelayed(() -> {
                sLog.i("Longstop timer fired");
                mHandlerLongStop = null;
                clearVoicemailIndicator();
                maybeShowNotification();
            }, 10000);
        }

    }

    /**
     * Cancel the longstop timer, if there is one.
     * Always clear the voicemail indicator
     */
    protected void clearVoicemailIndicator() {
        // Works whether or not a longstop timer is pending.
        if (mHandlerLongStop != null) {
            sLog.i("Clearing connected to voicemail flag and cancelling longstop timer");
            mHandlerLongStop.removeCallbacksAndMessages(null);
            mHandlerLongStop = null;
        } else {
            sLog.i("Clearing connected to voicemail flag");
        }

        mCallIsWithOurVoicemail = false;
    }
}
