/*
 * Runs the audio-only in-call screen. It binds the call controls, sends the user's hold, merge,
 * swap, attended-transfer and add-call actions to the background call service as intents, and
 * reflects call state back into the buttons and status text. A call id of -1 means that slot is
 * empty. The current, held and merged ids decide which actions are offered and whether video may
 * start. When the remote side has video, only one call exists and the account allows video,
 * control passes to a separate video activity and this one finishes. Swapping between two calls
 * plays a two-stage 3D flip of the call container and refreshes the call details at the midpoint.
 */
package com.cysadex.call.frontend;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.avatar.AbstractContactImageLoader;
import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.call.AudioRouteManager;
import com.cysadex.call.CallEvent;
import com.cysadex.call.Flip3dAnimation;
import com.cysadex.calljump.CallJumpCallback;
import com.cysadex.calljump.frontend.CallJumpResultReceiver;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.contacts.BaseContactLookup;
import com.cysadex.contacts.ContactDisplayUtils;
import com.cysadex.contacts.ContactsAccountsHelper;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.log.Logger;
import com.cysadex.util.frontend.EmptyAnimationListener;
import com.cysadex.util.frontend.ProximitySensorHelper;
import com.cysadex.vm.exceptions.AccountException;

import java.util.HashMap;
import java.util.HashSet;

import org.koin.java.KoinJavaComponent;

/**
 * Call ids, call objects, mHandler, mDTMFWindow, mButtonsHelper and the uplift timestamps come
 * from the superclass. This class adds the audio layout, its button handlers and the status text.
 */
public class InAudioCallActivity extends AbstractInCallActivity
{
  private static final Logger sLog = new Logger(InAudioCallActivity.class);

  /**
   * Filled by ButterKnife.bind in inflateLayoutAndFindViews, so these are null until that runs.
   */
  @BindView(R.id.in_video_arrow_downward) public ImageView downArrow;
  @BindView(R.id.muteButton) public TwoStateButton muteButton;
  @BindView(R.id.speakerButton) public TwoStateButton speakerButton;
  @BindView(R.id.holdButton) public TwoStateButton holdButton;
  @BindView(R.id.meetingButton) public Button meetingButton;

  protected PopupWindow mAudioRouteWindow;
  private FavsOverlay mFavsOverlay;
  private View mProgress;
  /**
   * Taken from the REMOTE_VIDEO extra of each new intent. Together with mHeldCallId it drives
   * checkShouldStartVideo.
   */
  private boolean mRemoteHasVideo;
  /**
   * Stays false until the account service connects and answers, so startVideoView does nothing
   * before then.
   */
  private boolean mIsVideoAllowed;
  private InCallMoreDialogFragment mInCallMoreDialogFragment;
  /**
   * Both runnables are created in inflateLayoutAndFindViews and posted on mHandler as timeouts.
   * onDestroy drops the references.
   */
  private Runnable mEnablePushButtonRunnable;
  private Runnable mVideoUpliftFailedRunnable;
  /**
   * True from the start of the first half of a swap flip until that half ends. While it is set,
   * onNewIntent skips its own UI refresh so details change only when the container is edge-on.
   */
  private boolean mSwappingCall;
  /**
   * Records that the proximity lock hid the keypad, so the keypad comes back only in that case
   * when the lock is released.
   */
  private boolean mDTMFWindowWasShowing;

  private View mInCallContainer;
  private View contentView;
  /**
   * The persistent call event now on screen, or null. A lower enum ordinal counts as higher
   * priority in showCallEventToast.
   */
  private CallEvent mPersistentCallEvent;
  private View mPersistentCallEventToast;
  /**
   * Used only for the delayed status-text refreshes. Because it is created on the UI thread in
   * onCreate, its posts run there, and onDestroy can clear them all with
   * removeCallbacksAndMessages(null).
   */
  private Handler mUpliftHandler;

  private CallHelper mCallhelper;
  private final ContactDisplayUtils mContactDisplayUtils = KoinJavaComponent.get(ContactDisplayUtils.class);
  /**
   * True between onResume and onPause. showCallEventToast uses it to decide whether a native toast
   * is also needed.
   */
  private boolean mInForeground = true;
  /**
   * Holds 1 or -1 and is negated after each swap, so consecutive swaps turn the container in
   * opposite directions. updateCallUI resets it to 1 once no call is held.
   */
  private int mSwapDirection = 1;

  @Override public View getContentView()
  {
    return contentView;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    mUpliftHandler = new Handler();
    mContactImageLoader = new IDContactImageLoader(this,
                                                   new Handler(),
                                                   AbstractContactImageLoader.ImageSize.LARGE);
    
    // When the activity is recreated after a configuration change, the retained previous instance
    // hands over its per-call details map so it need not be rebuilt. The value is null on a fresh
    // start.
    InAudioCallActivity lastInAudioCallActivity = (InAudioCallActivity)getLastNonConfigurationInstance();

    if (lastInAudioCallActivity != null)
    {
      mCallIdToCallDetailsMap = lastInAudioCallActivity.mCallIdToCallDetailsMap;
    }

    // mailboxId is inherited. The helper is used by the favourites overlay to place a new call.
    mCallhelper = new CallHelper(this, mailboxId);

    // VoWiFi-only clients get no down arrow.
    if (BrandingUtils.isVoWiFiOnlyClient())
    {
      downArrow.setVisibility(View.GONE);
    }
  }

  @Override
  protected void onAudioRouteManagerResolved()
  {
    // Once the audio route manager exists, the buttons are refreshed so the route-dependent
    // controls reflect it.
    mButtonsHelper.update();
  }

  @Override
  protected void onResume()
  {
    // Set before super.onResume so the flag is already true for any work that runs inside it.
    mInForeground = true;
    super.onResume();

    // Tell the service which calls are now in the foreground
    Intent accessionDirectInCallIntent = new Intent(this, AccessionService.class)
      .setAction("com.cysadex.cp.Gamma.call.action.FOREGROUND_CALL")
      .putExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", mCallId)
      .putExtra("com.cysadex.cp.Gamma.pjsip.HELD_CALL_ID", mHeldCallId)
      .putExtra("com.cysadex.cp.Gamma.pjsip.MERGED_CALL_ID", mMergedCallId);

    // Reports all three ids to the service, any of which may be -1.
    startService(accessionDirectInCallIntent);

    mButtonsHelper.update();
    // A keypad that was still open over the pause needs the button area shrunk again after
    // update() redraws it.
    if (mDTMFWindow.isShowing())
    {
      mButtonsHelper.makeSpaceForKeypad(true);
    }

    //Send local broadcast to indicate that a call is in progress
    Intent ip_intent = new Intent("com.cysadex.cp.Gamma.pjsip.CallInProgress");
    // LocalBroadcastManager delivers only within this app's process.
    LocalBroadcastManager.getInstance(this).sendBroadcast(ip_intent);

  }

  @Override
  protected void onPause()
  {
    // Cleared first, so any call event arriving while paused is also shown as a native toast.
    mInForeground = false;

    if (mInCallMoreDialogFragment != null)
    {
      // The More dialog is not kept across a pause. Tapping More builds a fresh one.
      mInCallMoreDialogFragment.dismiss();
    }
    super.onPause();
  }

  @Override
  public void onServiceConnected(ComponentName className, IBinder service)
  {
    super.onServiceConnected(className, service);
    try
    {
      // If the account lookup throws, mIsVideoAllowed keeps its previous value (false on first
      // connection) and the exception deals with itself via handle.
      mIsVideoAllowed = accountInterface.isVideoCallAllowed(mailboxId);
    }
    catch (AccountException e)
    {
      sLog.w("Account error");
      e.handle(this);
    }
    mButtonsHelper.update();
    sLog.d("Display buttons and logo");
    // Remote video may already have been flagged by onNewIntent before the service was bound.
    // startVideoView needed accountInterface and mIsVideoAllowed, so the check is repeated here.
    checkShouldStartVideo();
    updateCallUI();
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    sLog.v("onNewIntent");
    // Captured before super.onNewIntent so the comparison below can detect that the new intent
    // changed mCallId.
    final int previousCallId = mCallId;

    super.onNewIntent(intent);
    mCallInTransfer = intent.getBooleanExtra("com.cysadex.cp.Gamma.call.CALL_TRANSFER", false);

    //Remove any callIds from the mCallIdToCallDetailsMap that aren't currently in use.
    HashSet<Integer> callIdsToRemoveFromMap = new HashSet<>();
    // Ids are collected first and removed in a second loop because removing inside the index loop
    // would shift later keys and skip some. Example: keys {3, 5, 7} with mCallId 5 and mHeldCallId
    // -1 leave only 5.
    for (int i = 0; i < mCallIdToCallDetailsMap.size(); i++)
    {
      int id = mCallIdToCallDetailsMap.keyAt(i);
      if ((id != mCallId) && (id != mHeldCallId))
      {
        sLog.i("No longer have call with ID ", id);
        callIdsToRemoveFromMap.add(id);
      }
    }
    for (int id: callIdsToRemoveFromMap)
    {
      mCallIdToCallDetailsMap.remove(id);
    }

    // A previous id of -1 means this is the first call shown, so no swap animation is played.
    if (previousCallId != -1 && previousCallId != mCallId)
    {
      // We have swapped calls
      sLog.i("We have swapped calls");

      // The status text is set before the flip starts, so it shows calling or held during the
      // animation until the midpoint refresh.
      if (mCallState == Constants.CALL_STATE_CALLING)
      {
        mCallTimeView.setText(R.string.call_status_calling);
      }
      else
      {
        if (mHeldCallId != -1)
        {
          mCallTimeView.setText(R.string.call_status_call_held);
        }
      }
      swapCall();
    }
    else
    {
      // Same call as before, so just refresh the UI unless a swap is animating
      if (!mSwappingCall)
      {
        // Refresh here only when no swap is running, since the swap's midpoint callback refreshes
        // anyway.
        updateCallUI();
      }
    }

    // If remote video and no second call start video
    mRemoteHasVideo = intent.getBooleanExtra("com.cysadex.cp.Gamma.pjsip.REMOTE_VIDEO", false);
    // A held call or missing remote video cancels any pending local video request via
    // stopVideoView.
    checkShouldStartVideo();
  }

  @Override
  public void onBackPressed()
  {
    // Back first closes the favourites overlay and unchecks its button. Only when the overlay is
    // not shown does Back leave the screen.
    if (mFavsOverlay.isShown())
    {
      mFavsOverlay.hide();
      mButtonsHelper.getFavouritesButton().setChecked(false);
    }
    else
    {
      super.onBackPressed();
    }
  }

  @OnClick(R.id.close_button)
  public void onCloseButtonPressed() {
    finish();
    // Applies a fade-in and slide-out-to-bottom transition as this screen closes.
    overridePendingTransition(us.zoom.androidlib.R.anim.zm_fade_in, us.zoom.androidlib.R.anim.zm_slide_out_bottom);
  }

  /**
   * If we have remote video and a single call, start the video view if we have a valid service.
   * For other cases, stop video view.
   */
  private void checkShouldStartVideo()
  {
    // The else-if is the exact complement of this test, so exactly one branch runs. With no
    // service yet, nothing happens, and onServiceConnected repeats the check.
    if (mRemoteHasVideo && (mHeldCallId == -1))
    {
      sLog.i("Remote video and only one call in progress - start video if service connected");

      if (accountInterface != null)
      {
        startVideoView();
      }
    }
    else if (!mRemoteHasVideo || (mHeldCallId != -1))
    {
      // stopVideoView acts only if this side has a video start pending.
      stopVideoView();
    }
  }

  @Override
  protected void inflateLayoutAndFindViews()
  {
    LayoutInflater layoutInflater = getLayoutInflater();
    // Inflated with no parent and kept in contentView, which getContentView returns and
    // startVideoView hides.
    contentView = layoutInflater.inflate(R.layout.in_call_screen, null);
    setContentView(contentView);

    // Binding must follow setContentView so the annotated views can be found.
    ButterKnife.bind(this);

    mInCallContainer = findViewById(R.id.inCallContainer);

    // Hide the logo as we don't show it in this version of this activity, so don't want the text
    // to overlap this icon.
    findViewById(R.id.logo).setVisibility(View.GONE);

    // Button views are inflated only after the layout exists.
    mButtonsHelper.inflate();

    ContactsAccountsHelper contactsAccountsHelper = new ContactsAccountsHelper(this);
    mFavsOverlay = new FavsOverlay(this, contactsAccountsHelper);
    mFavsOverlay.init();

    mCallTimeView = (TextView)findViewById(R.id.callTime);

    mProgress = findViewById(R.id.progressBar);

    // Posted for 2000 ms by onStartCallJump. It re-enables the jump button if no result has
    // cleared it first.
    mEnablePushButtonRunnable = () -> {
      sLog.d("Re enable the call push button");
      mButtonsHelper.setJumpState(ButtonsHelper.JumpState.NONE);
    };

    // Posted for 5000 ms by onVideoClicked. It is removed by startVideoView or stopVideoView; if
    // neither runs in time, it resets the video button and spinner and reports failure.
    mVideoUpliftFailedRunnable = () -> {
      sLog.d("Re enable the video push button");
      mPendingVideoStart = false;
      mButtonsHelper.setVideoState(ButtonsHelper.VideoState.NONE);
      mToastDisplayer.showToastTop(R.string.video_start_failed, Toast.LENGTH_LONG);
      mProgress.setVisibility(View.GONE);
    };

    mPersistentCallEventToast = findViewById(R.id.call_event_persistent_toast);
  }

  @Override
  protected void onConnectingCall()
  {
    mButtonsHelper.setCallState(ButtonsHelper.CallState.CONNECTING);
  }

  @Override
  protected void onEarlyCall()
  {
    mButtonsHelper.setCallState(ButtonsHelper.CallState.EARLY);
  }

  @Override
  protected void setToggleStates()
  {
    // In this screen, toggle states mean only the proximity lock. updateCallUI calls this last.
    setProximityLock();
  }

  @OnClick(R.id.videoButton)
  public void onVideoClicked()
  {
    // A merged call is checked before a held one, so with both present the merged-call message is
    // shown.
    if (mMergedCallId != -1)
    {
      sLog.user("Video clicked, but merged call ", mMergedCallId);
      mToastDisplayer.showToast(R.string.no_video_merged_calls, Toast.LENGTH_SHORT);
    }
    else if (mHeldCallId != -1)
    {
      sLog.user("Video clicked, but held call ", mHeldCallId);
      mToastDisplayer.showToast(R.string.no_video_multiple_calls, Toast.LENGTH_SHORT);
    }
    else
    {
      sLog.user("Video clicked, attempt to re-signal");

      // The button state, spinner and 5000 ms timeout are set up before the video request is sent.
      // If the remote side answers with video, onNewIntent reaches startVideoView, which sends
      // SEND_VIDEO true and removes the timeout. An answer without video goes to stopVideoView
      // instead.
      mButtonsHelper.setVideoState(ButtonsHelper.VideoState.STARTED);
      mProgress.setVisibility(View.VISIBLE);
      mHandler.postDelayed(mVideoUpliftFailedRunnable, 5000);
      setVideoEnabled(true);
      mPendingVideoStart = true;
      AnalyticsAgent.logEvent("Video sent", "Call type", getCallType());
    }
  }

  @Override
  @OnClick(R.id.hangupButton)
  public void onHangupClicked()
  {
    // After the base class handles hang-up, a remaining held call is flipped into view.
    super.onHangupClicked();
    // If there is another call, swap across to it
    if (mHeldCallId != -1)
    {
      swapCall();
    }
  }

  @Override
  @OnClick(R.id.close_keypad_button)
  public void onHideKeypadClicked(View view)
  {
    // The hide-keypad button is looked up on each call from the content view.
    hideKeypadButton = getContentView().findViewById(R.id.hide_keypad_button);

    if (mDTMFWindow.isShowing())
    {
      mDTMFWindow.dismiss();

      hideKeypadButton.setVisibility(View.GONE);
      mButtonsHelper.makeSpaceForKeypad(false);
      mButtonsHelper.update();
    }
  }

  @OnClick(R.id.keypadButton)
  public void onKeypadClicked()
  {
    // The keypad's current visibility decides the new one; analytics records the state being
    // switched to.
    boolean keypadIsVisible = mDTMFWindow.isShowing();

    AnalyticsAgent.logEvent("Call keypad",
                            "Button selected",
                            !keypadIsVisible,
                            "Call type",
                            getCallType());
    sLog.user("Keypad clicked ", keypadIsVisible);

    setKeypadVisible(!keypadIsVisible);
  }

  @OnClick(R.id.meetingButton)
  public void onMeetingClicked() {
    super.onMeetingClicked(meetingButton);
  }

  @OnClick(R.id.completeTransferButton)
  public void onCompleteTransferClicked()
  {
    sLog.user("Complete transfer call: ", mCallId, " held: ", mHeldCallId, " merged: ", mMergedCallId);
    // Attended transfer needs both a current and a held call and no merged call. Otherwise the tap
    // does nothing and is not logged.
    if (mHeldCallId != -1 && mCallId != -1 && mMergedCallId == -1)
    {
      // Call attended call transfer
      Intent transfer_intent = new Intent(this, AccessionService.class)
        .setAction("com.cysadex.cp.Gamma.call.action.ATTENDED_CALL_TRANSFER")
        .putExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", mCallId)
        .putExtra("com.cysadex.cp.Gamma.pjsip.HELD_CALL_ID", mHeldCallId);

      startService(transfer_intent);
      AnalyticsAgent.logEvent("Attended call transfer");
    }
  }

  @OnClick(R.id.addTransferButton)
  public void onAddCallClicked()
  {
    sLog.user("Add call clicked");
    // Adding a call is allowed only with a single unmerged call. The analytics event is logged
    // either way.
    if (mHeldCallId == -1 && mMergedCallId == -1)
    {
      addCall();
    }
    AnalyticsAgent.logEvent("Call add call",
                            "Call type", getCallType());
  }

  private void addCall() {
    // The current call is sent to the background marked as a transfer, then the system dialer
    // opens so a second number can be entered.
    Intent accessionIntent =
      new Intent(this, AccessionService.class)
        .setAction("com.cysadex.cp.Gamma.call.action.BACKGROUND_CALL")
        .putExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", mCallId)
        .putExtra("com.cysadex.cp.Gamma.call.CALL_TRANSFER", true);

    startService(accessionIntent);

    Intent dialIntent = new Intent(Intent.ACTION_DIAL);
    startActivity(dialIntent);
  }

  @OnClick(R.id.mergeCallsButton)
  public void onMergeCallClicked()
  {
    sLog.user("Merge clicked: call: ", mCallId, " and call: ", mHeldCallId);
    // A merge needs both a current and a held call. The analytics event is logged even when
    // nothing is sent.
    if (mHeldCallId != -1 && mCallId != -1)
    {
      // Ask the service to merge the current and held calls
      Intent mergeIntent = new Intent(this, AccessionService.class)
        .setAction("com.cysadex.cp.Gamma.call.action.MERGE_CALLS")
        .putExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", mCallId)
        .putExtra("com.cysadex.cp.Gamma.pjsip.HELD_CALL_ID", mHeldCallId);
      startService(mergeIntent);
    }
    AnalyticsAgent.logEvent("Call merge", "Call type", getCallType());
  }

  @OnClick(R.id.holdButton)
  public void onHoldClicked()
  {
    // The hold button's checked state is sent as the desired hold state for the current call.
    boolean setOnHold = holdButton.isChecked();
    sLog.user("Hold clicked ", setOnHold);
    if (mCallId != -1)
    {
      Intent mergeIntent = new Intent(this, AccessionService.class)
        .setAction("com.cysadex.cp.Gamma.call.action.CALL_HOLD")
        .putExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", mCallId)
        .putExtra("com.cysadex.cp.Gamma.pjsip.CALL_HOLD", setOnHold);
      startService(mergeIntent);
    }

    AnalyticsAgent.logEvent("Call hold",
                            "Button selected", setOnHold,
                            "Call type", getCallType());
  }

  @OnClick(R.id.moreButton)
  public void onMoreClicked()
  {
      // Each tap builds a new dialog and replaces the reference, which onPause and onCallDown use
      // to dismiss it.
      mInCallMoreDialogFragment = new InCallMoreDialogFragment();
    mInCallMoreDialogFragment.show(getSupportFragmentManager(), "moreOptions");
  }

  @OnClick(R.id.muteButton)
  public void onMuteClicked()
  {
    super.onMuteClicked(muteButton);
  }

  @OnClick(R.id.speakerButton)
  public void onSpeakerClicked()
  {
    super.onSpeakerClicked(speakerButton);
  }

  @Override
  protected void dismissKeypad()
  {
    super.dismissKeypad();
    mButtonsHelper.update();
  }

  @Override
  protected void setCallImAddress(String imAddress)
  {
    super.setCallImAddress(imAddress);
    mButtonsHelper.update();
  }

  @Override
  protected View getKeypadView()
  {
    return hangupButton;
  }

  @Override
  @OnClick(R.id.audioRouteButton)
  public void onAudioRouteClicked()
  {
    super.onAudioRouteClicked();
  }

  @Override
  protected void onProximityLockActive()
  {
    sLog.i("Proximity lock activated");

    // A keypad hidden by the proximity lock is remembered so onProximityLockInactive can restore
    // it.
    if (mDTMFWindow.isShowing())
    {
      sLog.i("Hiding DTMF keypad while proximity lock activated");
      mDTMFWindowWasShowing = true;
      setKeypadVisible(false);
    }
    // Change background image and go fullscreen
    getContentView().setBackgroundResource(R.drawable.call_pull_screen_bkg);
    // The fullscreen flag stays until onProximityLockInactive clears it.
    setPointlessText();
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  @Override
  protected void onProximityLockInactive()
  {
    sLog.i("Proximity lock deactivated");

    if (mDTMFWindowWasShowing)
    {
      sLog.i("Restoring DTMF keypad after proximity lock");
      setKeypadVisible(true);
      mDTMFWindowWasShowing = false;
    }

    // The default text depends on whether calls over the cellular network are allowed.
    final int wifiStringId =
      mSipStore.isCellVoipAllowed() ? R.string.pointless_string :
                                      R.string.pointless_string_wifi;

    // Backgrounds are restored on both the container and the root view. setPointlessText runs
    // afterwards and may replace the text just set, for example with the Bluetooth message.
    mInCallContainer.setBackgroundResource(R.drawable.phone_screen_bkg);
    ((TextView)findViewById(R.id.pointlessText)).setText(wifiStringId);
    getContentView().setBackgroundResource(R.drawable.phone_screen_bkg);
    setPointlessText();
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
  }

  private void setPointlessText()
  {
    TextView pointlessText = (TextView)findViewById(R.id.pointlessText);
    TextView upliftText = (TextView)findViewById(R.id.upliftStatus);
    View brandName = findViewById(R.id.brandName);

    // If any of the three views is missing, nothing changes.
    if ((pointlessText != null) && (brandName != null) && (upliftText != null))
    {
      long timeNow = SystemClock.elapsedRealtime();
      // A timestamp of 0 means the event never happened. Otherwise its message stays until the
      // display time has passed. Example: mUpliftTime 10000 with a display time of D ms shows the
      // uplifting text while elapsedRealtime is below 10000 + D.
      boolean upliftFailed = (mUpliftFailedTime != 0) && (timeNow < mUpliftFailedTime + UPLIFT_FAILED_DISPLAY_TIME);
      boolean uplifting = (mUpliftTime != 0) && (timeNow < mUpliftTime + UPLIFTING_DISPLAY_TIME);

      boolean upliftStatusNeeded = uplifting || upliftFailed;

      if (upliftStatusNeeded)
      {
        // When both windows are open, the uplifting message and colour win over the failure
        // message.
        int color = uplifting ? R.color.in_call_text : R.color.error_text;
        int text = uplifting ? R.string.call_status_uplifting : R.string.call_status_uplift_failed;
        upliftText.setTextColor(ContextCompat.getColor(this, color));
        upliftText.setText(text);
      }
      else
      {
        // With no uplift status, the priority is the proximity lock warning, then the Bluetooth
        // notice in the Bluetooth colour, then the default text.
        int color = R.color.in_call_pointless_color;

        if (mProximityHelper.isCustomProximityLockActive())
        {
          pointlessText.setText(R.string.proximity_lock_warning);
        }
        else if ((mAudioRouteManager != null) && 
                 (mAudioRouteManager.getAudioRoute() == AudioRouteManager.AudioRoute.BLUETOOTH))
        {
          pointlessText.setText(R.string.bluetooth_headset_on);
          color = R.color.bluetooth;
        }
        else
        {
          int id = mSipStore.isCellVoipAllowed() ? R.string.pointless_string : R.string.pointless_string_wifi;
          pointlessText.setText(id);
        }
        pointlessText.setTextColor(ContextCompat.getColor(this, color));
      }

      // Uplift status replaces both the brand name and the default text, and vice versa.
      brandName.setVisibility(upliftStatusNeeded ? View.GONE : View.VISIBLE);
      pointlessText.setVisibility(upliftStatusNeeded ? View.GONE : View.VISIBLE);
      upliftText.setVisibility(upliftStatusNeeded ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  protected void onCallDown()
  {
    // The More dialog is closed before the ended status and the DOWN button state are shown.
    if (mInCallMoreDialogFragment != null)
    {
      mInCallMoreDialogFragment.dismiss();
    }

    mCallTimeView.setText(R.string.call_status_call_ended);
    mButtonsHelper.setCallState(ButtonsHelper.CallState.DOWN);
    super.onCallDown();
  }

  @Override
  protected void onDestroy()
  {
    // Pending delayed status refreshes are dropped so they cannot touch views after destroy.
    mUpliftHandler.removeCallbacksAndMessages(null);
    // Outstanding contact lookups for every call id are cancelled without interrupting them.
    for (int i = 0; i < mCallIdToLookupMap.size(); i++)
    {
      BaseContactLookup lookup = mCallIdToLookupMap.valueAt(i);
      if (lookup != null) lookup.cancel(false);
    }

    if (mAudioRouteWindow != null)
    {
      if (mAudioRouteWindow.isShowing())
      {
        mAudioRouteWindow.dismiss();
        mAudioRouteWindow = null;
      }
    }

    if (mContactImageLoader != null)
    {
      // The image loader is released and the reference cleared so nothing else uses it afterwards.
      mContactImageLoader.onDestroy();
      mContactImageLoader = null;
    }

    mEnablePushButtonRunnable = null;
    mVideoUpliftFailedRunnable = null;

    super.onDestroy();
  }

  @Override
  protected ResultReceiver onStartCallJump()
  {
    // The jump button shows STARTED until the 2000 ms runnable or a failure result resets it to
    // NONE.
    mButtonsHelper.setJumpState(ButtonsHelper.JumpState.STARTED);
    mHandler.postDelayed(mEnablePushButtonRunnable, 2000);

    // The no-argument Handler binds to the calling thread's looper, so results arrive on that
    // thread. On success, the 2000 ms reset stays posted.
    return new CallJumpResultReceiver(new Handler(),
                                      mToastDisplayer,
                                      IN_CALL_PUSH_RESULT_TOASTS)
    {
      @Override
      protected void onSuccess()
      {
        onCallJumpRequested();
      }

      @Override
      protected void onFailure(CallJumpCallback.CallJumpStatus failureReason)
      {
        sLog.d("reenable the push button due to failure");
        mButtonsHelper.setJumpState(ButtonsHelper.JumpState.NONE);
        // The pending re-enable is removed because the button has already been reset above.
        if (mHandler != null)
        {
          mHandler.removeCallbacks(mEnablePushButtonRunnable);
        }
      }
    };
  }

  private void startVideoView()
  {
    sLog.i("startVideoView() mPendingVideoStart=", mPendingVideoStart);
    // Video is shown only while there is no held call and the account allows video. Otherwise this
    // only logs.
    if ((mHeldCallId == -1))
    {
      if (mIsVideoAllowed)
      {
        sLog.d("CoS allows video");
        // shouldDisplayButton is true when the remote side started video without a local request.
        // In that case this page is hidden fullscreen and the video screen shows its dialog.
        // Example: the remote side adds video while mPendingVideoStart is false, giving SEND_VIDEO
        // false and SHOW_DIALOG true.
        boolean shouldDisplayButton = !mPendingVideoStart;
        if (shouldDisplayButton)
        {
          getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                               WindowManager.LayoutParams.FLAG_FULLSCREEN);
          // Hide this page while the video page takes over.
          contentView.setVisibility(View.INVISIBLE);
        }
        Intent videointent = new Intent(this, InVideoActivity.class);
        // The video screen receives a clone of this activity's launch extras, so it starts with
        // the same call ids.
        videointent.putExtras((Bundle)getIntent().getExtras().clone());
        videointent.putExtra("com.cysadex.cp.Gamma.pjsipSEND_VIDEO",
                             mPendingVideoStart);
        videointent.putExtra("com.cysadex.cp.Gamma.pjsipSHOW_DIALOG",
                             shouldDisplayButton);
        startActivity(videointent);

        // The pending flag and timeout are cleared and this activity finishes, leaving the video
        // screen as the only call screen.
        mPendingVideoStart = false;
        mButtonsHelper.setVideoState(ButtonsHelper.VideoState.DONE);
        mHandler.removeCallbacks(mVideoUpliftFailedRunnable);
        finish();
      }
      else
      {
        sLog.i("Not showing video as CoS does not allow it");
      }
    }
    else
    {
      sLog.i("Not showing video as in multiple calls");
    }
  }

  private void stopVideoView()
  {
    // Only a locally requested video that the other party did not take up is reported. Otherwise
    // this does nothing.
    if (mPendingVideoStart)
    {
      sLog.i("stopVideoView() in audio activity");
      mToastDisplayer.showToastTop(R.string.video_start_other_party_failed, Toast.LENGTH_LONG);
      mPendingVideoStart = false;
      mButtonsHelper.setVideoState(ButtonsHelper.VideoState.NONE);
      mProgress.setVisibility(View.GONE);
      mHandler.removeCallbacks(mVideoUpliftFailedRunnable);
    }
  }

  @Override
  protected void updateCallJumpUI()
  {
    sLog.d("updateCallJumpUI");
    mButtonsHelper.update();
  }

  @Override
  protected void setUplifting()
  {
    // The status is refreshed now and again 1 ms after the uplifting window closes, so the message
    // is removed without any other trigger.
    mUpliftTime = SystemClock.elapsedRealtime();
    setPointlessText();

    mUpliftHandler.postDelayed(() -> setPointlessText(),
                               UPLIFTING_DISPLAY_TIME + 1);
  }

  @Override
  protected void setUpliftFailed()
  {
    mUpliftFailedTime = SystemClock.elapsedRealtime();
    // Setting mUpliftTime to -1 moves the uplifting timestamp away from the now-based window, so
    // the failure message can show.
    mUpliftTime = -1;
    // The immediate refresh goes through runOnUiThread; the delayed one runs on mUpliftHandler's
    // UI thread 1 ms after the failure window closes.
    runOnUiThread(() -> setPointlessText());

    mUpliftHandler.postDelayed(() -> setPointlessText(),
                               UPLIFT_FAILED_DISPLAY_TIME + 1);
  }

  @Override
  protected void initialiseProximitySensor()
  {
    mProximityHelper = new ProximitySensorHelper(this, this);
    // The screen is kept on only when the custom proximity lock is in use.
    if (mProximityHelper.usingCustomProximityLock())
    {
      // Keep the screen on while the custom proximity lock is in use.
      this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  /**
   * Swap the displayed call details for the on-hold call and the visible call
   */
  public void swapCall()
  {
    sLog.i("Swap call");

    // The keypad is closed because it belonged to the call being swapped away.
    if (mDTMFWindow.isShowing())
    {
      sLog.i("Hiding keypad as we've swapped calls");
      setKeypadVisible(false);
    }

    // The timer is stopped here and restarted at the animation midpoint from the new call's
    // connect time.
    if (mCallTimer != null)
    {
      // Stop the timer while the swap animation runs
      mCallTimer.stopTimer();
    }

    // Set before the animation starts so onNewIntent does not refresh during the first half.
    mSwappingCall = true;
    // Rotate the in call container
    applyRotation(0, mSwapDirection * 90, true);
  }

  /**
   * With startUIupdate true, this plays the first half of a swap and, when it ends, refreshes the
   * call details and starts the second half. Example with mSwapDirection 1: 0 to 90 degrees,
   * refresh, then -90 to 0, after which the direction becomes -1, so the next swap runs 0 to -90
   * and then 90 to 0.
   */
  private void applyRotation(float start, float end, boolean startUIupdate)
  {
    // Find the center of element
    final float centerX = mInCallContainer.getWidth() / 2.0f;
    // The rotation pivots on the container's centre, measured at call time.
    final float centerY = mInCallContainer.getHeight() / 2.0f;

    // Create a new 3D rotation with the supplied parameter
    // The animation listener is used to trigger the next animation
    final Flip3dAnimation rotation = new Flip3dAnimation(start, end, centerX, centerY);
    rotation.setDuration(300);
    // fillAfter holds the container edge-on at the end of the first half until the second half
    // starts.
    rotation.setFillAfter(true);
    rotation.setInterpolator(new AccelerateInterpolator());

    if (startUIupdate)
    {
      rotation.setAnimationListener(new EmptyAnimationListener()
      {
        @Override
        public void onAnimationEnd(@NonNull Animation animation)
        {
          updateCallUI();
          if (mCallTimer != null)
          {
            mCallTimer.startTimer(mCall.getConnectTime());
          }
          mSwappingCall = false;
          // Need to rotate the opposite way now so the screen is unmirrored, there's not a simple
          // 2D flip.
          applyRotation(mSwapDirection * -90, 0, false);
          mSwapDirection = mSwapDirection * -1;
        }
      });
    }
    mInCallContainer.startAnimation(rotation);
  }

  private void updateCallUI()
  {
    // Update the details of each call
    updateCallDetails(mCall);
    // Each of the current, held and merged calls is refreshed, whether or not it exists.
    updateCallDetails(mHeldCall);
    updateCallDetails(mMergedCall);

    // If there is no held call then we need to set the swap direction back to the default
    if (mHeldCallId == -1)
    {
      // With no held call, the next swap starts again in the default direction.
      mSwapDirection = 1;
    }

    // If there is no merged call then we need to hide the merged call views
    if (mMergedCallId ==  -1)
    {
      // Without a merged call, the merged name, its joining word and the shared picture container
      // are hidden wherever the layout has them.
      View mergedContactName = findViewById(R.id.mergedContactName);
      if (mergedContactName != null)
      {
        mergedContactName.setVisibility(View.GONE);
      }

      View mergedContactAnd = findViewById(R.id.mergedContactAnd);
      if (mergedContactAnd != null)
      {
        mergedContactAnd.setVisibility(View.GONE);
      }

      View picture = findViewById(R.id.in_call_contact_picture_bitten_pie_container);
      if (picture != null)
      {
        picture.setVisibility(View.GONE);
      }
    }

    // Runs last so the proximity lock state is applied after the call details change.
    setToggleStates();
  }

  @OnClick(R.id.swapCallButton)
  public void onSwapCall()
  {
    sLog.user("Pressed to swap from call with ID ", mCallId, " to call with ID ", mHeldCallId);
    AnalyticsAgent.logEvent("Calls swapped");

    // Only asks the service to make the held call current. The flip follows when a new intent
    // arrives with a different mCallId.
    Intent swapIntent = new Intent(this, AccessionService.class)
      .setAction("com.cysadex.cp.Gamma.call.action.SWITCH_CALL")
      .putExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", mHeldCallId);

    startService(swapIntent);
  }

  @Override
  protected void showBluetoothUI()
  {
    // Bluetooth is shown through the status text, which checks the current audio route.
    setPointlessText();
  }

  @Override
  void currentCallNameChanged(String name)
  {
    // Do nothing, no status bar.
  }

  /**
   * Accepts an event only when no persistent event is showing or when it has a lower ordinal.
   * Example: with an event of ordinal 3 on screen, an event of ordinal 1 replaces it and an event
   * of ordinal 5 is only logged.
   */
  @Override
  void showCallEventToast(CallEvent callEvent)
  {
    // We need to show the most important persistent call event. This prevents a low priority
    // persistent call event from overwriting a high priority persistent call event.
    if ((mPersistentCallEvent == null) || (callEvent.ordinal() < mPersistentCallEvent.ordinal()))
    {
      if (callEvent.isPersistent())
      {
        // Show persistent call event toast.
        sLog.i("Showing persistent toast for CallEvent: ", callEvent);
        // Passing the current event hides it and stops the switch-call hint. A null current event
        // leaves things unchanged.
        hidePersistentCallEventToast(mPersistentCallEvent);

        // Update toast text.
        TextView toastText = (TextView)mPersistentCallEventToast.findViewById(R.id.call_event_toast_text);
        if (toastText != null) toastText.setText(getToastText(callEvent));

        // Update icon.
        ImageView toastIcon = (ImageView) findViewById(R.id.call_event_toast_icon);
        // The icon is looked up on the whole activity, unlike the text, which is looked up inside
        // the toast view.
        if (toastIcon != null) toastIcon.setImageResource(callEvent.getToastIconResId());

        // Show.
        mPersistentCallEventToast.setVisibility(View.VISIBLE);

        // Recorded so lower-priority events are refused until hidePersistentCallEventToast clears
        // it.
        mPersistentCallEvent = callEvent;
        
        // When paused and the proximity sensor is not engaged, the in-screen toast is likely
        // unseen, so a native toast is also shown.
        if (!mInForeground && !mProximityHelper.isSensorEngaged())
        {
          sLog.d("Probably not visible, so show native toast");
          showNativeCallEventToast(callEvent);
        }
      }
      else
      {
        // Show non persistent call event toast
        hidePersistentCallEventToast(mPersistentCallEvent);
        // A non-persistent event still removes any persistent toast before its native toast
        // appears.
        showNativeCallEventToast(callEvent);
      }

      // The switch-call hint starts for any accepted event, persistent or not, that says switching
      // may help.
      if (callEvent.willSwitchingHelp())
      {
        mButtonsHelper.startSwitchCallEvent();
      }
    }
    else
    {
      sLog.i("Already showing toast for CallEvent: ", mPersistentCallEvent, " thus not showing toast for CallEvent: ", callEvent);
    }
  }

  @Override
  void hidePersistentCallEventToast(CallEvent callEvent)
  {
    // Acts only on the event currently shown, so stale or unrelated hide requests are ignored.
    if ((mPersistentCallEvent != null) &&
        mPersistentCallEvent.equals(callEvent))
    {
      // Hide persistent call event toast.
      sLog.i("Hiding persistent toast for CallEvent: ", callEvent);
      mPersistentCallEventToast.setVisibility(View.GONE);

      mPersistentCallEvent = null;
      mButtonsHelper.stopSwitchCallEvent();
    }
  }

  @OnClick(R.id.switchButton)
  public void onSwitchClicked()
  {
    // Switching is refused while a call is on hold, and a toast explains why.
    if (mHeldCallId == -1){
      sLog.user("Clicked to switch call");
      switchCall();
    } else {
      sLog.user("Clicked to switch call when call on hold - displaying toast");
      mToastDisplayer.showToast(R.string.call_jump_multiple, Toast.LENGTH_LONG);
    }
  }

  @OnClick(R.id.favoritesButton)
  public void onFavsClicked()
  {
    boolean success = mFavsOverlay.show(new FavsOverlay.FavsOverlayListener()
    {
      @Override
      public void onFavSelected(String fav)
      {
        // The selected favourite is a contact URI. The map's keys are the phone numbers offered
        // for display.
        Uri uri = Uri.parse(fav);
        HashMap<String, String> phoneNumbersMap = mContactDisplayUtils.getPhoneNumbersToDisplay(uri);

        if (phoneNumbersMap.size() > 0)
        {
          // Direct the current call to the background
          Intent accessionIntent =
            new Intent(InAudioCallActivity.this, AccessionService.class)
              .setAction("com.cysadex.cp.Gamma.call.action.BACKGROUND_CALL")
              .putExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", mCallId)
              .putExtra("com.cysadex.cp.Gamma.call.CALL_TRANSFER", true);

          // The current call is sent to the background as a transfer before the new call is
          // placed. With several numbers, the first key in HashMap iteration order is dialled, so
          // which one is used is not fixed.
          startService(accessionIntent);

          String number = phoneNumbersMap.keySet().iterator().next();
          mButtonsHelper.getFavouritesButton().setChecked(false);
          mCallhelper.startCall(number, null, "IN CALL ADDING FAVOURITES WITH SWIPE", true);
        }
        else
        {
          sLog.e("User unexpectedly selected contact with no phone numbers");
        }
      }

      @Override
      public void openAllContacts()
      {
        mButtonsHelper.getFavouritesButton().setChecked(false);
        addCall();
      }

      @Override
      public void overlayExited() {
        mButtonsHelper.getFavouritesButton().setChecked(false);
      }
    });

    // show returns false when the overlay could not be shown; the user is told there are no
    // favourites and the button is unchecked.
    if (!success)
    {
      mToastDisplayer.showToast(getString(R.string.no_favourites),
                                Toast.LENGTH_SHORT);
      mButtonsHelper.getFavouritesButton().setChecked(false);
    }
  }
}
