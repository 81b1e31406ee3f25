/*
 * Shows a full-screen waiting screen for an outgoing meeting. It stays up until someone joins, the
 * user starts or cancels, or a one-minute timer cancels the meeting. onCreate reads the meeting id
 * and invitee list from the launching intent, registers a receiver for participant-joined
 * broadcasts and arms the timeout; onNewIntent swaps in a new invitee list and redraws. updateUI
 * shows one invitee's name and picture after an asynchronous contact lookup, or a generic label
 * for several, and posts the matching notification. Joining and cancelling are both sent to
 * AccessionService as intents carrying the meeting id, and onDestroy undoes the receiver, timer
 * and notification.
 */
package com.cysadex.meeting.frontend;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysadex.avatar.AbstractContactImageLoader;
import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.common.OrientationUtils;
import com.cysadex.common.compat.HtmlCompat;
import com.cysadex.contacts.AbstractContactDetails;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.im.IMContactLookup;
import com.cysadex.im.frontend.IMRecipient;
import com.cysadex.log.Logger;
import com.cysadex.meeting.AccessionMeetingUtils;

import java.util.ArrayList;

/**
 * This activity is displayed when the user is waiting for recipients to join a meeting.
 */
public class WaitingForParticipantsActivity extends Activity {

    private static final Logger sLog = new Logger(WaitingForParticipantsActivity.class);

    /**
     * Milliseconds the screen waits before cancelling the meeting by itself: 60000 ms is one
     * minute.
     */
    private static final int TIMEOUT = 60000;

    private ArrayList<IMRecipient> mInvitees;
    /**
     * mSingleInviteeAddress holds the address only when there is exactly one invitee and is null
     * otherwise. The lookup callback in updateUI reads it to decide whether its result still
     * applies.
     */
    private String mSingleInviteeAddress, mMeetingId;
    private final Handler mHandler = new Handler();
    /**
     * Posted on mHandler in onCreate and removed in onDestroy. When it runs it cancels the meeting
     * through AccessionService rather than just closing the screen.
     */
    private final Runnable mFinishActivity = () -> cancelMeeting();
    private TextView mNameTextView;
    private ImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered first in onCreate and unregistered in onDestroy, so the pair stays matched
        // even when the activity finishes early because the invitee list is empty.
        registerReceiver(mBroadcastReceiver,
                new IntentFilter("com.cysadex.cp.Gamma.meeting.action.PARTICIPANT_JOINED_MEETING"));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.pending_meeting);

        mMeetingId = getIntent().getStringExtra("meeting id");
        mInvitees = getIntent().getParcelableArrayListExtra("meeting invitees");
        mSingleInviteeAddress = 
                (mInvitees.size() == 1 ? mInvitees.get(0).getAddress() : null);

        sLog.i("Creating waiting for participants activity for meeting: ", mMeetingId);
        sLog.i("Recipients list received: ", mInvitees);
        
        OrientationUtils.maybeForcePortrait(this);
        
        TextView statusView = (TextView) findViewById(R.id.callStatus);
        mNameTextView = (TextView) findViewById(R.id.contactName);
        mImageView = (ImageView) findViewById(R.id.contactPicture);
        TextView joinView = (TextView) findViewById(R.id.meeting_join_text);
        TextView cancelView = (TextView) findViewById(R.id.meeting_cancel_text);

        statusView.setText(R.string.meeting_waiting_status_text);
        joinView.setText(R.string.meeting_waiting_start);
        cancelView.setText(R.string.meeting_waiting_cancel);

        // An empty list finishes the screen without drawing any contact. The timeout below is
        // still posted, but onDestroy removes it.
        if (mInvitees.isEmpty()) {
            sLog.e("WaitingForParticipantsActivity started with empty invitees list.");
            finish();
        }
        else {
            updateUI();
        }

        // The timer is armed once per activity instance and onNewIntent does not restart it, so a
        // new invitee list doesn't extend the one-minute wait.
        mHandler.postDelayed(mFinishActivity, TIMEOUT);
    }
    
    
    /*
    * Updates the invitee list when a new intent is received,
    * and updates the UI accordingly
    */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the whole list rather than merging it; updateUI then recomputes the
        // single-invitee case from the new list.
        mInvitees = intent.getParcelableArrayListExtra("meeting invitees");
        sLog.i("New recipients list received: ", mInvitees);
        updateUI();

    }
    
    private void updateUI() {
        mSingleInviteeAddress = 
                (mInvitees.size() == 1 ? mInvitees.get(0).getAddress() : null);

        // Example: one invitee gets their looked-up name and picture. Two or more fall to the else
        // branch, which shows the default label and hides the picture.
        if (mSingleInviteeAddress != null) {
            new IMContactLookup(this, new AbstractContactDetails() {
                @Override
                public void updateContactDetails(Context context) {
                    // Checked again because the lookup completes later. If a newer intent has
                    // since brought several invitees, the field is now null and this stale result
                    // is dropped.
                    if (mSingleInviteeAddress != null) {
                        mNameTextView.setText(HtmlCompat.fromHtml(mName));
                        mNameTextView.setVisibility(View.VISIBLE);
                        IDContactImageLoader imageLoader = new IDContactImageLoader(context, mHandler,
                                AbstractContactImageLoader.ImageSize.LARGE);
                        imageLoader.setContactImage(mId, mImageView);
                        mImageView.setVisibility(View.VISIBLE);
                        imageLoader.onDestroy();
                        buildNotification(mName);
                    }
                }
            }).execute(mSingleInviteeAddress);
        }
        else {
            mNameTextView.setText(R.string.meeting_waiting_default_contact_name);
            mNameTextView.setVisibility(View.VISIBLE);
            //Setting it as hidden rather than gone ensures that the positioning of the text is the same
            mImageView.setVisibility(View.INVISIBLE);
            buildNotification(null);
        }
    }
    
    private void buildNotification(String name) {
        String body;

        // A null name selects the multiple-participant text. updateUI passes null only when there
        // isn't exactly one invitee.
        if (name != null) {
            body = getString(R.string.meeting_waiting_notification_body_single_participant, name);
        }
        else {
            body = getString(R.string.meeting_waiting_notification_body_multiple_participants);
        }
        
        // The id must match the one cancelled in onDestroy, or the notification outlives the
        // screen.
        AccessionMeetingUtils.showNotification(this,
                AccessionMeetingUtils.NOTIFICATION_OUTGOING_INVITATION,
                getString(R.string.meeting_waiting_notification_title),
                body,
                getIntent(),
                false,
                "");
    }
    
    @Override
    public void onDestroy() {
        AccessionMeetingUtils.cancelNotification(this, AccessionMeetingUtils.NOTIFICATION_OUTGOING_INVITATION);
        // Removing the pending timeout here stops a screen that closed after a join or start from
        // later sending a cancel request for the same meeting.
        mHandler.removeCallbacks(mFinishActivity);
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }
    
    /**
     * The back button is deliberately ignored.
     */
    @Override
    public void onBackPressed() { }
    
    
    /**
     * Asks the AccessionService to join the meeting
     * */
    public void onJoinClicked(View v) {
        sLog.user("Start Now clicked.");

        startMeeting();
    }
    
    /**
     * Sends the join request with the meeting id and closes the screen. The pending timeout is
     * then removed in onDestroy, so no cancel follows.
     */
    private void startMeeting() {
        startService(new Intent(this, AccessionService.class)
                .setAction("com.cysadex.cp.Gamma.meetingaction.JOIN_EXISTING_MEETING")
                .putExtra("meeting id", mMeetingId));
        finish();
    }
    

    /**
     * Asks the AccessionService to cancel this meeting
     */
    public void onCancelClicked(View v) {
        sLog.user("Cancel clicked.");

        cancelMeeting();
    }

    /**
     * Shared by the Cancel button and the timeout runnable. It sends the meeting id with the
     * cancel action to AccessionService and then closes.
     */
    private void cancelMeeting() {
        startService(new Intent(this, AccessionService.class)
                .setAction("com.cysadex.cp.Gamma.meeting.action.CANCEL_MEETING")
                .putExtra("meeting id", mMeetingId));
        finish();
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            sLog.i("Received broadcast with action ", intent.getAction());

            //If a participant has joined this meeting, stop waiting
            if ("com.cysadex.cp.Gamma.meeting.action.PARTICIPANT_JOINED_MEETING".equals(intent.getAction()) &&
                    mMeetingId.equals(intent.getStringExtra("meeting id"))) {
                finish();
            }
        }
    };

}
