package com.cysadex.call.frontend;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.AudioRouteManager;
import com.cysadex.call.CallEvent;
import com.cysadex.call.SipStore;
import com.cysadex.calljump.frontend.CallJumpResultReceiver;
import com.cysadex.calljump.frontend.CallJumpStatusTracker;
import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.common.Constants;
import com.cysadex.common.frontend.FrontendUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.meeting.frontend.AccessionMeetingHelper;
import com.cysadex.pjsip.CameraPreview;
import com.cysadex.pjsip.MetaQRStats;
import com.cysadex.pjsip.VideoSurface;
import com.cysadex.settings.Overrides;
import com.cysadex.util.frontend.ProximitySensorHelper;

/**
 * Activity that is brought from foreground when video call begins, and is
 * displayed until the call ends or the video options are removed.
 */
public class InVideoActivity extends AbstractInCallActivity implements CameraPreview.CameraPreviewListener {

    private static final Logger sLog = new Logger(InVideoActivity.class);

    /**
     * The gap since the last received video beyond which remote video counts as stopped.
     */
    private static final int VIDEO_GONE_INTERVAL = 3000; // milliseconds
    private static final int VIDEO_POLL_RATE = 500; // milliseconds

    private boolean mHasPermanentMenuKey;

    private CheckableImageButton mSendVideoButton;
    private View flipCameraButton;

    private View contentView;

    /**
     * @return The content view for this activity.
     */
    @Override
    public View getContentView() {
        return this.contentView;
    }

    private boolean mSendVideo;

    private SurfaceView mLocalVideoSurface;
    private View mLocalVideoSurround;
    private View mLocalVideoText;
    private View mOtherPartyText;

    // Views used for the in-video call menu
    private View mInCallMenu;
    private View mInCallDimming;

    private TwoStateButton mMoreButton;

    private VideoSurface mRemoteVideo;
    private CameraPreview mLocalVideo;
    private boolean mLocalVideoEnabled;

    private View mProgressSpinner;
    private View mHideRemoteVideoView;
    private View mHideLocalVideoView;

    private TextView mProgressText;
    private TextView mStatsText;

    // Receives call state changes from the SIP stack
    private AccessionLocalBroadcastReceiver mCallStateReceiver;

    // The audio route upon entering the call; needed to restore the audio
    // route on exit.
    private AudioRouteManager.AudioRoute mOriginalRoute;
    // A task which restores the audio route, queued until AudioRouteManager
    // is resolved and then run by onAudioRouteManagerResolved().
    private Runnable mRestoreAudioRoute;
    // A task which switches to SPEAKER when video is first received, queued
    // until AudioRouteManager is resolved and then run by onAudioRouteManagerResolved().
    private Runnable mVideoFirstReceived;

    // Delays before the action bar is hidden
    private static final int ACTION_BAR_FIRST_DISPLAY_DURATION = 10000; // milliseconds
    private static final int ACTION_BAR_REDISPLAY_DURATION = 5000; // milliseconds

    /**
     * Time after the activity is created during which call event warnings are not shown
     */
    private static final int SUPPRESS_CALL_EVENT_WARNINGS_TIME = 1000 * 15; //milliseconds
    /**
     * Stays true for the first 15 s, then a delayed task posted in onCreate clears it.
     */
    private boolean mIsSuppressingCallEventWarnings = true;

    private boolean mVideoBeingReceived;
    private boolean mVideoEverReceived;

    // Task run when the action bar is due to be hidden
    private final Runnable mHideActionBarRunnable = () -> sLog.i("Hiding action bar");

    private AccessionMeetingHelper mAccessionMeetingHelper;

    private boolean mShowStats;
    /**
     * Replaced in onCreate by the value from SipStore.
     */
    private boolean mUseMetaQR = true;
    private boolean mUseBLP;
    private long mStatsStartTime;

    /**
     * Overrides the Meeting button listener on the base class
     */
    @OnClick(R.id.meeting_button)
    @Override
    public void onMeetingClicked(View view) {
        super.onMeetingClicked(view);
    }

    /**
     * Overrides the Mute button listener on the base class so we can release the proximity lock.
     */
    @OnClick(R.id.mute_button)
    @Override
    public void onMuteClicked(View view) {
        releaseProximityLock();
        super.onMuteClicked(view);
    }

    /**
     * Overrides the Speaker button listener on the base class so we can release the proximity lock.
     */
    @OnClick(R.id.speaker_button)
    @Override
    public void onSpeakerClicked(View view) {
        releaseProximityLock();
        super.onSpeakerClicked(view);
    }

    /**
     * Listener for the Route button
     */
    @OnClick(R.id.change_audio_route_button)
    public void onAudioRouteClicked(View view) { super.onAudioRouteClicked(); }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Overlay the action bar on top of the video
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        super.onCreate(savedInstanceState);
        mHasPermanentMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
        mVideoEverReceived = false;
        mVideoBeingReceived = false;

        mCallStateReceiver = new AccessionLocalBroadcastReceiver("com.cysadex.cp.Gamma.pjsip.action.CALL_STATE") {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras default to -1, which never equals a call state or remote video
                // value tested below.
                int callState = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_STATE", -1);
                int callId = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", -1);
                int remoteVideo = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.REMOTE_VIDEO", -1);

                // Call state 5 is confirmed, 6 is disconnected; remote video 1 is active
                if (mCallId != callId &&
                        callState == Constants.CALL_STATE_CONFIRMED) {
                    sLog.i("Another call has been connected - finish video");
                    stopVideoView(false);
                } else if (mCallId == callId &&
                        callState == Constants.CALL_STATE_DISCONNECTED) {
                    sLog.i("Video call is disconnected - finish video");
                    stopVideoView(true);
                } else if (mCallId == callId && remoteVideo != -1 && remoteVideo != 1) {
                    sLog.i("No remote video now - finish video");
                    stopVideoView(false);
                }
            }
        };

        mCallStateReceiver.register(this);

        // Keep the screen on during the video call
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // By this point the content view must already be inflated, since every lookup below goes
        // through getContentView().
        mRemoteVideo = getContentView().findViewById(R.id.remoteVideo);

        boolean justChangedConfig = savedInstanceState != null;

        if (justChangedConfig && savedInstanceState.getString("originalRoute") != null) {
            // Restore the original audio route saved before the activity was recreated.
            mOriginalRoute = AudioRouteManager.AudioRoute.valueOf(
                    savedInstanceState.getString("originalRoute"));
        }

        Intent intent = getIntent();
        if (justChangedConfig) {
            sLog.d("Activity recreated - may be a result of rotation");
        } else {
            // This is a new call, not rotation induced.
            AnalyticsAgent.logEvent("Video receive");
        }

        // Call event toasts are held back for the first 15 s after creation. See
        // showCallEventToast.
        mHandler.postDelayed(() -> mIsSuppressingCallEventWarnings = false,
                SUPPRESS_CALL_EVENT_WARNINGS_TIME);

        // Remote video is assumed present until the first poll. This stops
        // checkIfJustAnAudioCall() from dropping to audio if local video is switched off before
        // any poll has run.
        mVideoBeingReceived = true;
        mProgressSpinner = getContentView().findViewById(R.id.progressSpinner);
        mProgressText = getContentView().findViewById(R.id.progressText);
        mOtherPartyText = getContentView().findViewById(R.id.noVideoText);
        mHideRemoteVideoView = getContentView().findViewById(R.id.hide_remote_video_view);
        mHideLocalVideoView = getContentView().findViewById(R.id.hide_local_video_view);
        mSendVideoButton = getContentView().findViewById(R.id.sendVideoButton);
        flipCameraButton = getContentView().findViewById(R.id.changeCameraButton);
        mStatsText = getContentView().findViewById(R.id.statsText);

        // Whether to send video comes from the saved state, or else from the launching intent
        mSendVideo = justChangedConfig ? savedInstanceState.getBoolean("sendVideo") :
                intent.getBooleanExtra("com.cysadex.cp.Gamma.pjsipSEND_VIDEO", false);
        mUseMetaQR = SipStore.getInstance(getApplicationContext()).isMetaQREnabled();
        mStatsStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    protected void updateCallJumpUI() {
        // Does nothing within a video call
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        super.onServiceConnected(className, service);
        // (Re)create the AccessionMeetingHelper using the latest mailboxId
        // now that the service has been bound
        mAccessionMeetingHelper = new AccessionMeetingHelper(this,
                (LocalBinderInterface) service, this.mailboxId);

        /* First time with the service, update the call details. */
        updateCallDetails(mCall);
        setTitle(mCurrentCallName);
        this.mButtonsHelper.update();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        super.onServiceDisconnected(className);
        mAccessionMeetingHelper = null;
    }

    @Override
    void currentCallNameChanged(String newName) {
        setTitle(mCurrentCallName);
    }

    @Override
    protected void setProximityLock() {
        // Do nothing in a video call.
    }

    @Override
    protected void onAudioRouteManagerResolved() {
        // The original route is captured only once. After a rotation it comes from the saved state
        // instead.
        if (mOriginalRoute == null) {
            // runOnUiThread posts this when called off the UI thread, so mOriginalRoute can still
            // be null when this method returns. Because it is posted ahead of mVideoFirstReceived,
            // the original route is read before the speaker switch.
            runOnUiThread(() -> mOriginalRoute = mAudioRouteManager.getAudioRoute());
        }

        if (mVideoFirstReceived != null) {
            // If we were queued to select SPEAKER on first video reception, do so now.
            runOnUiThread(mVideoFirstReceived);
            // Cleared so that each queued task runs at most once.
            mVideoFirstReceived = null;
        }

        if (mRestoreAudioRoute != null) {
            runOnUiThread(mRestoreAudioRoute);
            mRestoreAudioRoute = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On devices with a permanent menu key, the action bar is never scheduled to hide.
        if (!mHasPermanentMenuKey) {
            hideActionBarDelayed(ACTION_BAR_FIRST_DISPLAY_DURATION);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new preview is built on every start because onStop destroys the old one. It uses the
        // surface that onRestart may have just replaced.
        mLocalVideo = new CameraPreview(getApplicationContext(), mLocalVideoSurface.getHolder(),
                mCallId, this);

        if (mLocalVideo.canFlip()) {
            flipCameraButton.setEnabled(true);
        }

        setLocalVideoEnabled(mSendVideo);

        // Puts the local preview surface above the remote video surface.
        mLocalVideoSurface.setZOrderMediaOverlay(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current sending state is saved under the key that onCreate reads, so the user's
        // choice survives rotation.
        outState.putBoolean("sendVideo", mLocalVideoEnabled);
        // mOriginalRoute may not have been captured yet, in which case null is saved. onCreate
        // reads the name back with valueOf.
        outState.putString("originalRoute", mOriginalRoute == null ? null : mOriginalRoute.name());
        outState.putBoolean("keypadShowing", mDTMFWindow.isShowing());
    }

    private void listenForIncomingVideo() {
        // Keep calling timeSinceRX, to see if we've stopped receiving video. This is
        // used to update the "Other Party is not sending video" dialog
        if (mPollingTask == null) {
            mPollingTask = new Runnable() {
                @Override
                public void run() {
                    int timeSinceRX = VideoSurface.timeSinceRX(mCallId);
                    onTimeSinceLastRX(timeSinceRX);
                    // The task posts itself again every 500 ms until onStop removes it.
                    mHandler.postDelayed(this, VIDEO_POLL_RATE);
                }
            };
            if (mHandler != null) {
                mHandler.postDelayed(mPollingTask, VIDEO_POLL_RATE);
            }
        }
    }

    @OnClick(R.id.sendVideoButton)
    public void onVideoButtonClicked() {
        sLog.d("video state clicked ", mSendVideoButton.isChecked());
        // This flips the stored sending state, not the button's checked state.
        setLocalVideoEnabled(!mLocalVideoEnabled);
        AnalyticsAgent.logEvent("Video sent", "Call type", getCallType());
    }

    @OnClick(R.id.pressToSend)
    public void onVideoTextClicked() {
        setLocalVideoEnabled(!mLocalVideoEnabled);
        AnalyticsAgent.logEvent("Video sent", "Call type", getCallType());
    }

    @OnClick(R.id.in_video_more_button)
    public void onMoreClicked() {
        // Toggle the in-call menu and the dimming behind it
        if (mInCallMenu.getVisibility() == View.GONE) {
            mInCallMenu.setVisibility(View.VISIBLE);
            mInCallDimming.setVisibility(View.VISIBLE);
        } else {
            mInCallMenu.setVisibility(View.GONE);
            mInCallDimming.setVisibility(View.GONE);
        }
    }


    @OnClick(R.id.flip_camera_button)
    public void onCameraClicked(View view) {
        sLog.i("Flip camera clicked");
        mLocalVideo.flipCamera();
    }

    @OnClick(R.id.downArrowInVideoCall)
    public void onDownArrowInVideoCallClicked() {
        sLog.i("Stop video call clicked");
        stopVideoView(false);
    }

    @OnClick(R.id.keypad_button)
    public void onKeypadClicked() {
        boolean keypadVisible = mDTMFWindow.isShowing();

        AnalyticsAgent.logEvent("Call keypad",
                "Button selected", !keypadVisible,
                "Call type", getCallType());
        sLog.user("Keypad clicked ", keypadVisible);
        setKeypadVisible(!keypadVisible);
        mMoreButton = getContentView().findViewById(R.id.in_video_more_button);
        mMoreButton.setVisibility(View.INVISIBLE);

    }

    @Override
    @OnClick(R.id.hide_keypad_button)
    public void onHideKeypadClicked(View button) {
        hideKeypadButton = getContentView().findViewById(R.id.hide_keypad_button);
        mMoreButton = getContentView().findViewById(R.id.in_video_more_button);
        if (mDTMFWindow.isShowing()) {
            mDTMFWindow.dismiss();

            hideKeypadButton.setVisibility(View.GONE);
            mMoreButton.setVisibility(View.VISIBLE);
            mButtonsHelper.makeSpaceForKeypad(false);
            mButtonsHelper.update();
        }
    }

    /**
     * Disables the proximity lock until the user moves their hand in front of it again
     */
    private void releaseProximityLock() {
        mProximityHelper.releaseProximityLock(true, false);
    }

    /**
     * Turns outgoing video off or on depending on the passed in parameter
     */
    void setLocalVideoEnabled(boolean enabled) {
        sLog.i("setLocalVideoEnabled ", enabled);
        mLocalVideoEnabled = enabled;

        // Turn outgoing video off or on.
        mLocalVideo.sendVideo(mLocalVideoEnabled);

        if (enabled) {
            // We don't need these UI elements now that we are enabling video.
            mLocalVideoText.setVisibility(View.GONE);
            mHideLocalVideoView.setVisibility(View.GONE);
            mSendVideoButton.setVisibility(View.GONE);
            flipCameraButton.setVisibility(View.VISIBLE);
        } else {
            // We don't have local video anymore, check to see if there is remote video
            mLocalVideoText.setVisibility(View.VISIBLE);
            mHideLocalVideoView.setVisibility(View.VISIBLE);
            mSendVideoButton.setVisibility(View.VISIBLE);
            flipCameraButton.setVisibility(View.GONE);
            checkIfJustAnAudioCall();
        }
    }

    private void checkIfJustAnAudioCall() {
        // Only when neither side is sending video does the call drop back to audio.
        if (!mLocalVideoEnabled && !mVideoBeingReceived) {
            sLog.i("We are now just in an audio call");
            setVideoEnabled(false);
            AnalyticsAgent.logEvent("Video dropped");
            stopVideoView(false);
        }
    }

    /**
     * Leaves video call, and if appropriate goes back to audio call screen, then finishes
     * the activity.
     *
     * @param fromSipCallback if came from callstate disconnect.
     */
    private void stopVideoView(boolean fromSipCallback) {
        sLog.i("Stopping video view ", (fromSipCallback ? "" : "as no video being sent"));

        // stopVideoView can be reached from the broadcast receiver, the poll, the audio-only check
        // and the down arrow. This guard stops a second call from starting the audio screen or
        // finishing again.
        if (isFinishing()) {
            sLog.i("already finishing");
            return;
        }

        sLog.i("No video in this call anymore, so return to audio call");

        restoreAudioRoute();

        setVideoEnabled(false);

        // If the call ended through SIP, or a meeting is involved, no other screen is started
        // here. The block below also skips finish() in the SIP case, so this activity stays open.
        if (fromSipCallback || (mMeetingInterface != null && mMeetingInterface.isInMeetingOrWaitingRoom())) {
            // Don't return to audio call if video call has disconnected or we are in/near a meeting
        } else if ((mCall != null && mCall.getCallState() == Constants.CALL_STATE_DISCONNECTED)
                || (mCallsInterface != null && mCallsInterface.getActiveCallCount() == 0)) {
            // The call is disconnected or there are no active calls
            finish();
            // Returns so that finish() is not called a second time below.
            return;
        } else {
            // Return to the in-call screen.
            Intent inCallIntent = new Intent(this, InAudioCallActivity.class);

            Bundle extras = (Bundle) getIntent().getExtras().clone();

            // Clear the flags that caused us to launch this activity.
            inCallIntent.putExtras(extras);
            inCallIntent.removeExtra("com.cysadex.cp.Gamma.pjsipSEND_VIDEO");
            inCallIntent.removeExtra("com.cysadex.cp.Gamma.pjsipSHOW_DIALOG");
            inCallIntent.removeExtra("com.cysadex.cp.Gamma.pjsipRETURN_TO_CALL");

            startActivity(inCallIntent);
        }

        // Leave the video screen unless the call was disconnected.
        if (!fromSipCallback) {
            finish();
        }
    }

    public void restoreAudioRoute() {
        Runnable restoreAudioRouteTask = () -> {
            // The route is only put back if it is still SPEAKER. A route the user chose since,
            // such as earpiece or Bluetooth, is left alone. This also makes repeated calls, from
            // stopVideoView and onDestroy, harmless.
            if (mAudioRouteManager.getAudioRoute() == AudioRouteManager.AudioRoute.SPEAKER) {
                mAudioRouteManager.requestAudioRoute(mOriginalRoute);
            }
        };

        if (mAudioRouteManager != null) {
            restoreAudioRouteTask.run();
        } else {
            // Only the latest pending restore is kept. Video reception clears it again.
            mRestoreAudioRoute = restoreAudioRouteTask;
        }
    }

    @Override
    protected void showBluetoothUI() {
        // Nothing to show on the video call screen.
    }

    @Override
    protected void onProximityLockActive() {
        sLog.d("onProximityLockActive");
        AudioRouteManager.AudioRoute audioRoute = mAudioRouteManager.getAudioRoute();

        // A proximity lock moves speaker audio to the earpiece. Other routes stay as they are.
        if (AudioRouteManager.AudioRoute.SPEAKER == audioRoute) {
            mAudioRouteManager.requestAudioRoute(AudioRouteManager.AudioRoute.EARPIECE);
        }
    }

    @Override
    protected void onProximityLockInactive() {
        sLog.d("onProximityLockInActive");
    }

    /**
     * Called when view destroyed and just before we return to previous activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCallStateReceiver != null) {
            mCallStateReceiver.unregister(this);
        }

        // The route is restored here as well as in stopVideoView. The SPEAKER check makes the
        // second call do nothing.
        mRemoteVideo.onDestroy();

        restoreAudioRoute();

    }

    /**
     * Shows the send video or flip camera button depending on whether video is being sent,
     * and updates the call buttons. Should be called each time something changes to
     * make sure buttons are displayed correctly.
     */
    @Override
    protected void setToggleStates() {
        // mSendVideoButton is only assigned near the end of onCreate, so this can run before it
        // exists.
        if (mSendVideoButton != null) {
            if (mLocalVideoEnabled) {
                mSendVideoButton.setVisibility(View.GONE);
                flipCameraButton.setVisibility(View.VISIBLE);
            } else {
                mSendVideoButton.setVisibility(View.VISIBLE);
                flipCameraButton.setVisibility(View.GONE);
            }
        }

        setProximityLock();
        if (!isFinishing()) {
            // Buttons are not updated once the activity is finishing.
            mButtonsHelper.update();
        }
    }

    @Override
    protected void onCallActive() {
        // Does nothing in a video call
    }

    @Override
    protected void onConnectingCall() {
        // Does nothing in a video call
    }

    @Override
    protected void onCallDown() {
        mProgressSpinner.setVisibility(View.GONE);
        mOtherPartyText.setVisibility(View.GONE);
        mHideRemoteVideoView.setVisibility(View.VISIBLE);
        mProgressText.setVisibility(View.VISIBLE);
        mProgressText.setText(R.string.call_status_call_ended);
        super.onCallDown();
    }

    @Override
    protected void onEarlyCall() {
        // Does nothing in a video call
    }

    @Override
    protected void setUpliftFailed() {
        // No uplifting in a video call
    }

    @Override
    protected void setUplifting() {
        // No uplifting in a video call
    }

    @Override
    protected ResultReceiver onStartCallJump() {
        /* Receiver for the result of the call jump */
        return new CallJumpResultReceiver(new Handler(), mToastDisplayer,
                IN_CALL_PUSH_RESULT_TOASTS) {
            @Override
            protected void onSuccess() {
                onCallJumpRequested();
            }
        };
    }

    @Override
    @SuppressLint("InflateParams") // We don't care about null parents in video calls
    protected void inflateLayoutAndFindViews() {
        this.contentView = getLayoutInflater().inflate(R.layout.in_video_screen, null);
        setContentView(getContentView());
        // Bind the Butterknife-annotated click listeners to their views.
        ButterKnife.bind(this);

        mLocalVideoSurround = getContentView().findViewById(R.id.localVideoSurround);
        mLocalVideoText = getContentView().findViewById(R.id.pressToSend);
        mLocalVideoSurface = getContentView().findViewById(R.id.localVideo);
        mInCallMenu = getContentView().findViewById(R.id.in_call_menu);
        // The menu and dimming start hidden, since onMoreClicked decides what to show by testing
        // for GONE.
        mInCallMenu.setVisibility(View.GONE);
        mInCallDimming = getContentView().findViewById(R.id.dim);
        mInCallDimming.setVisibility(View.GONE);

        mButtonsHelper.inflate();
    }

    @Override
    protected void initialiseProximitySensor() {
        mProximityHelper = new ProximitySensorHelper(this, this, true);
    }

    /**  Implementation of {@link CameraPreview.CameraPreviewListener#onCameraAcquired} */
    @Override
    public void onCameraAcquired() {
        runOnUiThread(() -> {
            // Camera callbacks can arrive off the UI thread. Polling is not started once the
            // activity is finishing.
            if (!isFinishing()) {
                listenForIncomingVideo();
            }
        });
    }

    @Override
    @OnClick(R.id.end_button)
    public void onHangupClicked() {
        super.onHangupClicked();
    }

    private void toggleVideo() {
        sLog.d("Video set to ", !mLocalVideoEnabled);
        setLocalVideoEnabled(!mLocalVideoEnabled);
        AnalyticsAgent.logEvent("Video sent", "Call type", getCallType());
    }

    /**
     * Restart the timer to hide the action bar when the user touches the video
     */
    public void redisplayActionBar(View view) {
        if (!mHasPermanentMenuKey) {
            sLog.user("Touched video to show action bar");
            hideActionBarDelayed(ACTION_BAR_REDISPLAY_DURATION);
        }
    }

    private void hideActionBarDelayed(int redisplayDuration) {
        if (!mHasPermanentMenuKey) {
            sLog.i("Schedule showing action bar");
            // The pending hide is removed first, so only one is ever queued and each call restarts
            // the delay.
            mHandler.removeCallbacks(mHideActionBarRunnable);
            mHandler.postDelayed(mHideActionBarRunnable, redisplayDuration);
        }
    }

    @Override
    void showCallEventToast(CallEvent event) {
        // Toasts are dropped, not delayed, while suppression is active.
        if (!mIsSuppressingCallEventWarnings) {
            showNativeCallEventToast(event);
        }
    }

    @Override
    void hidePersistentCallEventToast(CallEvent event) {
        // There is no persistent toast to hide on the video call screen
    }

    @Override
    protected String getCallType() {
        return "Video";
    }

    public void onFavsClicked() {
    }

    /**
     * Updates the menu items to match the current call state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        sLog.d("onPrepareOptionsMenu");
        super.onPrepareOptionsMenu(menu);

        // Configure the "Switch call" option
        MenuItem switchCallMenuOption = menu.findItem(R.id.menu_switch);
        // -1 is the held call value checked here. Switching is offered only when it is -1 and a
        // call jump or push to cell is possible.
        switchCallMenuOption.setEnabled( mHeldCallId == -1 &&
        (CallJumpStatusTracker.isCallJumpCurrentlyAvailable(mCallJumpInfo)
                || pushToCellAllowed()));

        // Configure the "Toggle video" option
        MenuItem toggleVideoMenuOption = menu.findItem(R.id.menu_toggle_video);

        if (mLocalVideoEnabled) {
            toggleVideoMenuOption.setTitle(R.string.stop_video);
            toggleVideoMenuOption.setIcon(R.drawable.videocall_menu_video_off);
        } else {
            toggleVideoMenuOption.setTitle(R.string.add_video);
            toggleVideoMenuOption.setIcon(R.drawable.videocall_menu_video_on);
        }

        // Configure the "Toggle mute" option
        MenuItem toggleMuteMenuOption = menu.findItem(R.id.menu_toggle_mute);
        if (mCall != null && mCall.isMuted()) {
            toggleMuteMenuOption.setIcon(R.drawable.videocall_menu_mute);
            toggleMuteMenuOption.setTitle(R.string.menu_toggle_mute_off);
        } else {
            toggleMuteMenuOption.setIcon(R.drawable.videocall_menu_mute_off);
            toggleMuteMenuOption.setTitle(R.string.menu_toggle_mute);
        }

        // Configure the "Use bluetooth audio route" option.
        final AudioRouteManager.AudioRoute audioRoute = mAudioRouteManager.getAudioRoute();

        MenuItem bluetoothAudioRouteMenuOption = menu.findItem(R.id.menu_use_bluetooth);

        if (!mAudioRouteManager.getBluetoothManager().isAvailable()) {
            // Hide the "use bluetooth" option if bluetooth support is not available.
            bluetoothAudioRouteMenuOption.setVisible(false);
            bluetoothAudioRouteMenuOption.setEnabled(false);
        } else {
            // Show the Bluetooth menu option if bluetooth support is available but the
            // current audio route is not BLUETOOTH.
            final boolean active = (audioRoute != AudioRouteManager.AudioRoute.BLUETOOTH);
            bluetoothAudioRouteMenuOption.setVisible(active);
            bluetoothAudioRouteMenuOption.setEnabled(active);
        }

        // Configure the "Use speaker" option.
        MenuItem speakerAudioRouteMenuOption = menu.findItem(R.id.menu_use_speaker);
        speakerAudioRouteMenuOption.setVisible(
                audioRoute != AudioRouteManager.AudioRoute.SPEAKER);
        speakerAudioRouteMenuOption.setEnabled(
                audioRoute != AudioRouteManager.AudioRoute.SPEAKER);

        // Configure the "Use earpiece" option.
        MenuItem earpieceAudioRouteMenuOption = menu.findItem(R.id.menu_use_earpiece);
        earpieceAudioRouteMenuOption.setVisible(audioRoute != AudioRouteManager.AudioRoute.EARPIECE);
        earpieceAudioRouteMenuOption.setEnabled(
                audioRoute != AudioRouteManager.AudioRoute.EARPIECE);

        // Configure the "Toggle keypad" option
        MenuItem toggleKeypadMenuOption = menu.findItem(R.id.menu_toggle_keypad);
        if (mDTMFWindow.isShowing()) {
            toggleKeypadMenuOption.setIcon(R.drawable.videocall_menu_keypad_off);
            toggleKeypadMenuOption.setTitle(R.string.menu_toggle_keypad_off);
        } else {
            toggleKeypadMenuOption.setIcon(R.drawable.videocall_menu_keypad);
            toggleKeypadMenuOption.setTitle(R.string.menu_toggle_keypad);
        }

        // Meeting option is only visible if the service is connected and meetings and IM are allowed.
        MenuItem meetingPopUp = menu.findItem(R.id.menu_meeting);
        if (meetingPopUp != null) {
            meetingPopUp.setVisible(mAccessionMeetingHelper != null && mAccessionMeetingHelper.areMeetingAndIMAllowed());
        }

        return true;
    }

    /*
     * While the options menu is expanded, the action bar is not hidden.
     */
    @Override
    public final boolean onMenuOpened(int featureId, Menu menu) {
        if (featureId == Window.FEATURE_ACTION_BAR) {
            // Stop the action bar being hidden while the menu is expanded
            if (!mHasPermanentMenuKey) {
                mHandler.removeCallbacks(mHideActionBarRunnable);
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        if (featureId == Window.FEATURE_ACTION_BAR) {
            // Restart the timer to hide the action bar
            if (!mHasPermanentMenuKey) {
                hideActionBarDelayed(ACTION_BAR_REDISPLAY_DURATION);
            }
        }
        super.onPanelClosed(featureId, menu);
    }

    /*
     * Create the menus for video calls
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.video_menu, menu);
        if (Overrides.HIDDEN_VIDEO_SETTINGS.isEnabled(this)) {
            sLog.i("Hidden settings menu has been activated");
            inflater.inflate(R.menu.video_hidden_menu, menu);

            MenuItem toggleMetaQR = menu.findItem(R.id.menu_toggle_metaqr);
            toggleMetaQR.setChecked(mUseMetaQR);
        }
        FrontendUtils.tintMenuItems(this, menu);
        return true;
    }

    @Override
    protected View getKeypadView() {
        return hangupButton;
    }

    /*
     * Called when options in the above menus are selected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_toggle_mute: {
                boolean newMutedState = !mCall.isMuted();
                mCall.setMuted(newMutedState);
                AnalyticsAgent.logEvent("Call mute", "Button selected", newMutedState, "Call type", getCallType());
                break;
            }
            case R.id.menu_toggle_keypad: {
                onKeypadClicked(mLocalVideoSurround);
                break;
            }
            case R.id.menu_toggle_video: {
                toggleVideo();
                break;
            }
            case R.id.menu_use_earpiece: {
                releaseProximityLock();
                mAudioRouteManager.requestAudioRoute(
                        AudioRouteManager.AudioRoute.EARPIECE);
                AnalyticsAgent.logEvent("Call speaker", "Button selected", false, "Call type", getCallType());
                break;
            }
            case R.id.menu_use_speaker: {
                releaseProximityLock();
                mAudioRouteManager.requestAudioRoute(AudioRouteManager.AudioRoute.SPEAKER);
                AnalyticsAgent.logEvent("Call speaker", "Button selected", true, "Call type", getCallType());
                break;
            }
            case R.id.menu_use_bluetooth: {
                mAudioRouteManager.requestAudioRoute(
                        AudioRouteManager.AudioRoute.BLUETOOTH);
                break;
            }
            case R.id.menu_switch: {
                switchCall();
                break;
            }
            case R.id.menu_meeting: {
                onMeetingClicked(null);
                break;
            }
            case R.id.menu_toggle_metaqr: {
                mUseMetaQR = !mUseMetaQR;
                item.setChecked(mUseMetaQR);
                // Resetting the start time makes the stats duration count from this switch.
                mStatsStartTime = SystemClock.elapsedRealtime();
                mCallsInterface.setMetaQRSettings(mUseMetaQR, 0, 0, mUseBLP);
                break;
            }
            case R.id.menu_toggle_blp: {
                mUseBLP = !mUseBLP;
                item.setChecked(mUseBLP);
                mCallsInterface.setMetaQRSettings(mUseMetaQR, 0, 0, mUseBLP);
                break;
            }
            case R.id.menu_show_stats: {
                mShowStats = !mShowStats;
                item.setChecked(mShowStats);
                mStatsText.setVisibility(mShowStats ? View.VISIBLE : View.GONE);
                break;
            }
            case R.id.menu_audio_video_stats: {
                onStatsClicked(null);
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }
    /**
     * Stops the poll timer and releases the camera when the activity is stopped.
     */
    @Override
    protected void onStop() {
        // Stop polling for incoming video.
        mHandler.removeCallbacks(mPollingTask);
        mPollingTask = null;

        // Release the camera.
        if (mLocalVideo != null) {
            // The camera is released on every stop and acquired again in onStart.
            mLocalVideo.onDestroy();
            mLocalVideo = null;
        }

        super.onStop();
    }

    @Override
    protected void onRestart() {
        sLog.i("onRestart");
        super.onRestart();

        // Replace the local video surface with a new one in the same place
        SurfaceView newSurface = new SurfaceView(this);
        newSurface.setLayoutParams(mLocalVideoSurface.getLayoutParams());
        newSurface.setId(mLocalVideoSurface.getId());
        FrameLayout parent = (FrameLayout) mLocalVideoSurface.getParent();
        parent.removeView(mLocalVideoSurface);
        // Index 0 makes it the first child, so it is drawn beneath its siblings as the old one
        // was.
        parent.addView(newSurface, 0);
        mLocalVideoSurface = newSurface;
    }

    @SuppressLint("SetTextI18n")
    private void onTimeSinceLastRX(int timeSinceLastRX) {

        // A queued poll can still run after finish(), so it does nothing then.
        if (isFinishing()) {
            sLog.d("Polling called after activity has finished");
            return;
        }

        // A reading of -1 means no video has been received at all, and anything from 3000 ms up
        // counts as stopped. For example, 2999 counts as receiving and 3000 does not. With polls
        // every 500 ms, a stream that stops is noticed between 3000 and 3500 ms after its last
        // packet.
        boolean receivingVideo =
                (timeSinceLastRX != -1 && timeSinceLastRX < VIDEO_GONE_INTERVAL);

        mVideoBeingReceived = receivingVideo;

        if (receivingVideo) {
            // Video is being received
            if (!mVideoEverReceived) {
                sLog.d("looks like video stream started ", timeSinceLastRX, "ms ago");
                mVideoEverReceived = true;

                Runnable firstRxOfVideoTask = () -> {
                    // Only switch to speaker audio route when video is first received if the
                    // proximity sensor is not engaged and bluetooth is not in use.
                    AudioRouteManager.AudioRoute audioRoute = mAudioRouteManager.getAudioRoute();

                    if (!mProximityHelper.isSensorEngaged() &&
                            (AudioRouteManager.AudioRoute.BLUETOOTH != audioRoute)) {
                        sLog.i("Video received for the first time, proximity sensor not",
                                " engaged and bluetooth not in use - turn on speakerphone");
                        mAudioRouteManager.requestAudioRoute(AudioRouteManager.AudioRoute.SPEAKER);
                    }
                };

                // Only one first-reception task is kept. onAudioRouteManagerResolved() runs it and
                // then clears it.
                if (mAudioRouteManager != null) {
                    runOnUiThread(firstRxOfVideoTask);
                } else {
                    mVideoFirstReceived = firstRxOfVideoTask;
                }
            }

            // While video is flowing, drop any restore that was queued before AudioRouteManager
            // resolved. Otherwise, resolving it later would take the audio off the speaker
            // mid-video.
            mRestoreAudioRoute = null;
        } else {
            // Video has stopped (or never started)
            long duration = 0;
            long connectTime = mCall.getConnectTime();
            if (connectTime > 0) {
                // Whole seconds since the call connected, rounded down. This only works if
                // connectTime uses the elapsedRealtime clock in milliseconds. For example,
                // connecting at 10000 ms with now at 31500 ms gives 21.
                duration = (SystemClock.elapsedRealtime() - connectTime) / 1000;
            }

            if (mVideoEverReceived) {
                // The other party has stopped sending video
                sLog.d("video stream stopped - last updated ", timeSinceLastRX, "ms ago");
            } else {
                // The call is established, but video has not started
                if (duration > 20) {
                    // Waited long enough - treat the other party as not sending video
                    sLog.i("Timed out waiting for video - assume other party is not sending it");

                    // Marking video as received makes the screen show "other party not sending"
                    // instead of the progress text. It also stops the first-reception speaker
                    // switch from ever running, even if video arrives later.
                    mVideoEverReceived = true;
                }
            }

            // We need to check if any of these actions point to our video being stopped, and
            // that we should just be in an Audio call.
            checkIfJustAnAudioCall();
        }

        if (mProgressText != null) {
            if (receivingVideo) {
                mProgressText.setVisibility(View.GONE);
                mOtherPartyText.setVisibility(View.GONE);
            } else if (mVideoEverReceived) {
                mProgressText.setVisibility(View.GONE);
                mOtherPartyText.setVisibility(View.VISIBLE);
            } else {
                // No video yet: show progress.
                mProgressText.setVisibility(View.VISIBLE);
                mOtherPartyText.setVisibility(View.GONE);
            }

            // The spinner always matches the progress text.
            mProgressSpinner.setVisibility(mProgressText.getVisibility());
        }

        mHideRemoteVideoView.setVisibility(receivingVideo ? View.GONE : View.VISIBLE);

        if (mShowStats) {
            MetaQRStats stats = mCall.getMetaQRStats();
            // Seconds since the stats start, which is reset whenever MetaQR is toggled.
            long duration = (SystemClock.elapsedRealtime() - mStatsStartTime) / 1000;
            // Loss is stored per 10,000 packets, so dividing by 100 gives a percent. For example,
            // 250 gives 2.5%.
            mStatsText.setText((mUseMetaQR ? "ON " : "OFF ")
                    + duration
                    + " tx:" + stats.packetsEncoded
                    + " rx:" + stats.packetsDecoded
                    + " lost:" + stats.packetsLost
                    + " " + ((double) stats.session_networkLossPer10k / 100d) + "%"
                    + " -> " + ((double) stats.session_correctedLossPer10k / 100d) + "%"
                    + (mUseBLP? " with BLP" : ""));
        }
    }
}
