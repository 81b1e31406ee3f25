/*
 * Shows an incoming invitation to one meeting, named by the meeting id extra, and looks up the
 * inviting contact in the background to fill in the name, the picture and a notification. While
 * resumed, the screen listens for cancel and reject broadcasts about that meeting, starts the
 * ringer and asks AccessionService to broadcast the meeting's current values. Join and cancel each
 * send their action with the meeting id to AccessionService, then clear the notification and
 * finish. A delayed runnable stops the ringer after a timeout without closing the screen, and
 * onPause and onDestroy also stop it.
 */
package com.cysadex.meeting.frontend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.avatar.AbstractContactImageLoader;
import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.common.OrientationUtils;
import com.cysadex.common.compat.HtmlCompat;
import com.cysadex.common.frontend.AbstractAnswerLockScreen;
import com.cysadex.contacts.AbstractContactDetails;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.im.IMContactLookup;
import com.cysadex.log.Logger;
import com.cysadex.meeting.AccessionMeetingUtils;
import com.cysadex.pjsip.PJSUA;

/**
 * Activity for accepting and rejecting invitations to Accession meetings.
 */
public class AccessionMeetingInvitationActivity extends AbstractAnswerLockScreen {
    private static final Logger sLog = new Logger(AccessionMeetingInvitationActivity.class);

    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_MEETING_ID = "meeting_id";
    /**
     * Read from the launching intent in onCreate, then used to filter incoming broadcasts and sent
     * as the "meeting id" extra on every service request.
     */
    private String mMeetingId;

    private Handler mHandler;
    /**
     * In milliseconds: the ringer timeout fires 32 seconds after onCreate posts it.
     */
    private static final int RINGER_TIMEOUT_DURATION = 32000;

    /**
     * Captured once, when the activity is constructed, and may be null, so onResume checks it
     * before use.
     */
    private final PJSUA mPJSUA;

    /**
     * Acts only when the broadcast's meeting id matches this screen's, so cancelling or rejecting
     * another meeting leaves this invitation up.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sLog.i("Received broadcast with action ", intent.getAction());
            if ("com.cysadex.cp.Gamma.meetingaction.CANCELED_MEETING".equals(intent.getAction()) ||
                    "com.cysadex.cp.Gamma.meetingaction.REJECTED_MEETING".equals(intent.getAction())) {
                String meetingId = intent.getStringExtra(EXTRA_MEETING_ID);
                // Calling equals on the stored id means a broadcast with no meeting id extra gives
                // false instead of a null dereference.
                if (mMeetingId.equals(meetingId)) {
                    sLog.i("Meeting has been cancelled. Finishing invitation activity.");
                    cancelNotification();
                    finish();
                }
            }
        }
    };

    public AccessionMeetingInvitationActivity() {
        mPJSUA = PJSUA.getInstanceOrNull();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The "from" extra is only logged and passed to the contact lookup; the screen shows
        // default text until the lookup calls back.
        mMeetingId = getIntent().getStringExtra(EXTRA_MEETING_ID);
        String from = getIntent().getStringExtra(EXTRA_FROM);
        sLog.i("Creating invitation activity for meeting ", mMeetingId, " from ", from);

        OrientationUtils.maybeForcePortrait(this);

        TextView callStatus = findViewById(R.id.callStatus);
        TextView contactNameTextView = findViewById(R.id.contactName);
        ImageView contactImageView = findViewById(R.id.contactPicture);
        TextView join_text = findViewById(R.id.meeting_join_text);
        TextView reject_text = findViewById(R.id.meeting_cancel_text);

        contactNameTextView.setText(R.string.meeting_invite_default_contact_name);
        callStatus.setText(R.string.meeting_invite_status_text);
        join_text.setText(R.string.meeting_invite_join);
        reject_text.setText(R.string.meeting_invite_reject);

        // The lookup calls back with mName and mId filled in; only this callback builds the
        // notification, so no invitation notification exists until the caller's name is known.
        AbstractContactDetails cb = new AbstractContactDetails() {
            @Override
            public void updateContactDetails(Context context) {
                // The name is parsed as HTML, so markup in it is rendered rather than shown as
                // text.
                contactNameTextView.setText(HtmlCompat.fromHtml(mName));
                contactNameTextView.setVisibility(View.VISIBLE);

                IDContactImageLoader imageLoader =
                        new IDContactImageLoader(context, mHandler, AbstractContactImageLoader.ImageSize.LARGE);
                imageLoader.setContactImage(mId, contactImageView);
                contactImageView.setVisibility(View.VISIBLE);

                imageLoader.onDestroy();

                buildNotification(mName);
            }
        };
        IMContactLookup lookup = new IMContactLookup(this, cb);
        lookup.execute(from);

        // The timeout is posted once per creation, and onDestroy removes it so it cannot fire on a
        // destroyed screen.
        mHandler = new Handler();
        mHandler.postDelayed(mRingerTimeout, RINGER_TIMEOUT_DURATION);
    }

    /**
     * Passes the activity's own launching intent, which carries the meeting id and from extras, to
     * the notification, with the caller's name put into the body string.
     */
    private void buildNotification(String caller) {
        Intent intent = getIntent();
        AccessionMeetingUtils.showNotification(
                this,
                AccessionMeetingUtils.NOTIFICATION_INCOMING_INVITATION,
                getString(R.string.meeting_notify_title),
                getString(R.string.meeting_notify_body, caller),
                intent,
                false,
                "");
    }

    /**
     * Uses the same notification id as buildNotification, so join, cancel and remote cancellation
     * all remove that notification.
     */
    private void cancelNotification() {
        AccessionMeetingUtils.cancelNotification(this, AccessionMeetingUtils.NOTIFICATION_INCOMING_INVITATION);
    }

    @Override
    protected int getLayout() {
        return R.layout.pending_meeting;
    }


    @Override
    public void onResume() {
        super.onResume();
        TextView join_text = findViewById(R.id.meeting_join_text);

        // Resets the join label only when a call is active and a PJSUA instance was captured at
        // construction.
        if (PJSUA.isActiveCall() && mPJSUA != null) {
            join_text.setText(R.string.meeting_invite_join);
        }

        // The receiver is registered on each resume and unregistered only in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.cysadex.cp.Gamma.meetingaction.CANCELED_MEETING");
        filter.addAction("com.cysadex.cp.Gamma.meetingaction.REJECTED_MEETING");
        registerReceiver(mBroadcastReceiver, filter);

        startRinger();

        // Sent after the receiver is registered, so any broadcast the service sends in reply can
        // already be received.
        Intent requestIntent = new Intent(this, AccessionService.class);
        requestIntent.setAction("com.cysadex.cp.Gamma.meeting.action.BROADCAST_CURRENT_VALUES");
        requestIntent.putExtra("meeting id", mMeetingId);
        startService(requestIntent);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the invitation is showing.
    }

    /**
     * Hands the join to AccessionService by meeting id; this screen ends at once and keeps no part
     * in the meeting.
     */
    public void onJoinClicked(View view) {
        sLog.user("Join clicked - joining meeting.");

        AnalyticsAgent.logEvent("User Joined Meeting", "From", "Invite");
        startService(new Intent(this, AccessionService.class)
                .setAction("com.cysadex.cp.Gamma.meetingaction.JOIN_EXISTING_MEETING")
                .putExtra("meeting id", mMeetingId));
        cancelNotification();
        finish();
    }

    /**
     * Sends a REJECT_MEETING request for this meeting id, then closes the screen the same way as
     * join.
     */
    public void onCancelClicked(View view) {
        sLog.user("Cancel clicked. Rejecting meeting.");

        AnalyticsAgent.logEvent("Not joining Meeting");
        startService(new Intent(this, AccessionService.class)
                .setAction("com.cysadex.cp.Gamma.meetingaction.REJECT_MEETING")
                .putExtra("meeting id", mMeetingId));

        cancelNotification();
        finish();
    }

    @Override
    protected void onPause() {
        // Leaving the screen silences the ringer; onResume starts it again on return.
        stopRinger(true);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);

        // The pending timeout is removed before the final stop, so the runnable cannot run after
        // destruction.
        mHandler.removeCallbacks(mRingerTimeout);
        stopRinger(true);
    }

    // Stops the ringer but keeps the activity around
    private final Runnable mRingerTimeout = () -> {
        sLog.i("Ringer has timed out.  Stop ringer");
        stopRinger(false);
    };
}
