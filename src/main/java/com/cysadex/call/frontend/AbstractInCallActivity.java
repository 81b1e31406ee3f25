package com.cysadex.call.frontend;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.avatar.IDContactImageLoader;
import com.cysadex.call.AudioRouteManager;
import com.cysadex.call.CallEvent;
import com.cysadex.call.CallsInterface;
import com.cysadex.call.DTMFToneTranslator;
import com.cysadex.call.NativeTelephonyUtils;
import com.cysadex.call.SipStore;
import com.cysadex.calljump.CallJumpCallback;
import com.cysadex.calljump.CallStatus;
import com.cysadex.calljump.frontend.CallJumpInfo;
import com.cysadex.calljump.frontend.CallJumpResultReceiver;
import com.cysadex.calljump.frontend.CallJumpStatusTracker;
import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.common.AccessionMultiLocalBroadcastReceiver;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Constants;
import com.cysadex.common.OrientationUtils;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.AbstractContactDetails;
import com.cysadex.contacts.BaseContactLookup;
import com.cysadex.contacts.ChatLookupUtils;
import com.cysadex.contacts.ViewContactDetails;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.CurrentCallsInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.notifications.ErrorsIntent;
import com.cysadex.im.IMUtils;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.meeting.AccessionMeetingCallback;
import com.cysadex.meeting.AccessionMeetingError;
import com.cysadex.meeting.AccessionMeetingInterface;
import com.cysadex.settings.Overrides;
import com.cysadex.util.Strings;
import com.cysadex.util.frontend.CustomProximityInterface;
import com.cysadex.util.frontend.ProximitySensorHelper;
import com.cysadex.util.frontend.ViewUtils;
import com.cysadex.vm.exceptions.AccountException;

import java.util.EnumMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.koin.java.KoinJavaComponent;

/**
 * The base class from which all in-call UI activities should derive.
 * It contains most common UI controls and states thereof as well as updating
 * with the status of the call.
 * It defers some functionality such as setting up the views and proximity
 * sensor handling to derived classes.
 */
public abstract class AbstractInCallActivity extends LoggedInActivity implements Observer,
        CustomProximityInterface {
    private static final Logger sLog = new Logger(AbstractInCallActivity.class);

    private static final int DIALOG_SWITCH_DEVICE = 1;
    private static final String ARGS_KEY_MOBILE_NUMBER = "mobileNumber";
    /**
     * Value in milliseconds: 5 × 60 × 1000 = 300000.
     */
    protected static final long UPLIFTING_DISPLAY_TIME = 5 * 60 * 1000; // 5 minutes.
    /**
     * Value in milliseconds: 60 × 1000 = 60000.
     */
    protected static final long UPLIFT_FAILED_DISPLAY_TIME = 60 * 1000; // 1 minute.

    // Call push result toasts, with an extra entry for when there is no call to push.
    protected static final EnumMap<CallJumpCallback.CallJumpStatus, Integer> IN_CALL_PUSH_RESULT_TOASTS =
            new EnumMap<>(CallJumpResultReceiver.CALL_PUSH_RESULT_TOASTS);

    static {
        // The copy constructor builds a separate map, so adding NO_CALL here leaves the shared
        // receiver map unchanged.
        IN_CALL_PUSH_RESULT_TOASTS.put(CallJumpCallback.CallJumpStatus.NO_CALL,
                R.string.call_push_failed_error);
    }

    protected final ButtonsHelper mButtonsHelper = new ButtonsHelper(this);

    // Audio route manager and our listener on it.
    protected AudioRouteManager mAudioRouteManager;
    protected AudioRouteManager.Listener mAudioRouteListener;

    // We show this delay so the in-call image which shows the change of call
    // state will show on the UI before it finishes.
    private static final int END_CALL_DELAY = 3500;

    private CurrentCallsInterface mCurrentCallsInterface;

    // Interface to the calls held by the service
    protected CallsInterface mCallsInterface;

    // Used to get the CommPortal username for call jump
    protected SipStore mSipStore;

    // The configured call jump interface
    private CallJumpStatusTracker mCallJumpStatusTracker;

    // Broadcast receivers for call events and for the end of all calls.
    private CallEventBroadcastReceiver mCallEventBroadcastReceiver;
    private CallsEndedBroadcastReceiver mCallsEndedBroadcastReceiver;

    // Call ids matching those seen in the pjsip layer
    protected int mCallId = -1;
    protected int mHeldCallId = -1;
    protected int mMergedCallId = -1;
    protected int mCallState = -1;

    protected Handler mHandler;

    // The contact image loader
    protected IDContactImageLoader mContactImageLoader;

    // The contact details found for each call, indexed by CallId
    protected SparseArray<AbstractContactDetails> mCallIdToCallDetailsMap =
        new SparseArray<AbstractContactDetails>();

    // A map of the async lookup tasks indexed by CallId.
    protected final SparseArray<BaseContactLookup> mCallIdToLookupMap =
        new SparseArray<BaseContactLookup>();

    // Proximity sensor management
    protected ProximitySensorHelper mProximityHelper;

    protected Runnable mPollingTask;

    // Popup window holding the DTMF keypad.
    protected PopupWindow mDTMFWindow;

    // mWholeNumber stores the whole number that will show up as the
    // dialed_number
    protected String mWholeNumber = "";
    protected EditText mDialedNumber;

    protected String mCallName = null;

    protected String mCurrentCallName = null;

    protected boolean mPendingVideoStart = false;

    private Button mAudioRouteButton;
    protected TextView mCallTimeView;
    private ToneGenerator mToneGenerator;
    private boolean mMuteForDtmf;

    /**
     * Ends a DTMF mute 500 ms after the latest key press. It clears the flag first so the next
     * press is treated as a fresh DTMF mute and not as a user mute.
     */
    private final Runnable mMuteForDtmfRunnable = () -> {
      sLog.i("unmute for DTMF");
      mMuteForDtmf = false;
      this.mCall.setMuted(false);
    };

    // Registered AccessionMeetingInterface
    protected AccessionMeetingInterface mMeetingInterface;

    // This is used to keep track of when multiple quick uplift attempts are made.
    protected AccessionMeetingInterface.AccessionMeetingUpliftAttempt mUpliftMeetingAttempt;
    protected long mUpliftTime;
    protected long mUpliftFailedTime;

    protected CallsInterface.Call mCall;
    protected CallsInterface.Call mHeldCall;
    protected CallsInterface.Call mMergedCall;

    protected View hideKeypadButton;
    protected View hangupButton;

    protected CallTimer mCallTimer;
    private long mActivityStartTime;

    protected String mCallImAddress;

    protected boolean mCallInTransfer;

    private View mNativeCallEventToast;

    protected ToastDisplayer mToastDisplayer;

    private boolean mFinishPending;
    /**
     * Skips the finish when the activity is already finishing, e.g. after a hangup finished it
     * directly.
     */
    private final Runnable mFinishingTask = () -> {
        if (!AbstractInCallActivity.this.isFinishing()) {
            sLog.i("Finishing now: ", hashCode());
            AbstractInCallActivity.this.finish();
        }
    };

    protected CallJumpInfo mCallJumpInfo;

    public AccountManagementInterface getAccountInterface() {
      return accountInterface;
    }

    public long getMailboxId() {
      return mailboxId;
    }

    boolean isMuted() {
        return mCall != null && mCall.isMuted();
    }

    boolean isHeld() {
        boolean held = mCall != null && mCall.isUserHeld();
        sLog.v("Call is", held ? "" : " not", " held");
        return held;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OrientationUtils.maybeForcePortrait(this);
        mToastDisplayer = new ToastDisplayer(this);

        // Ignore cheek presses, show over the lock screen and turn the screen on.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        mHandler = new Handler();
        // Called early because onStop, dispatchTouchEvent and onCallStateChanged use
        // mProximityHelper without a null check.
        initialiseProximitySensor();
        mSipStore = SipStore.getInstance(getApplicationContext());
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

        createDTMFPad();
        // Must run before the getContentView and findViewById lookups below, which read the
        // inflated layout.
        inflateLayoutAndFindViews();

        mCallTimeView = (TextView) getContentView().findViewById(R.id.callTime);
        mCallTimer = new CallTimer(mCallTimeView);
        hangupButton = getContentView().findViewById(R.id.hangupButton);
        mAudioRouteButton = (Button) findViewById(R.id.audioRouteButton);

        TextView extraIdentityInfoBox = (TextView) findViewById(R.id.extraIdentityInfo);
        if (extraIdentityInfoBox != null) {
            extraIdentityInfoBox.setVisibility(View.GONE);
        }

        Intent intent = getIntent();
        AbstractInCallActivity previous = (AbstractInCallActivity) getLastNonConfigurationInstance();
        if (previous == null) {
            mActivityStartTime = SystemClock.elapsedRealtime();
            mPendingVideoStart = false;
            mHeldCallId = -1;
            mMergedCallId = -1;
        } else {
            // Carry the call state over from the previous instance of this activity.
            mActivityStartTime = previous.mActivityStartTime;
            mPendingVideoStart = previous.mPendingVideoStart;
            // The previous instance's ids and state are written into the intent so that
            // onNewIntent restores them exactly as it would from a fresh intent.
            intent.putExtra("com.cysadex.cp.Gamma.pjsip.HELD_CALL_ID", previous.mHeldCallId);
            intent.putExtra("com.cysadex.cp.Gamma.pjsip.MERGED_CALL_ID", previous.mMergedCallId);
            intent.putExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", previous.mCallId);
            intent.putExtra("com.cysadex.cp.Gamma.pjsip.CALL_STATE", previous.mCallState);
        }
        // Parses the ids through the same path as a later intent. mHandler must already exist here
        // because a valid call id cancels the finishing task. mCallsInterface is still unset, so
        // the call objects and the first state change wait for onServiceConnected.
        onNewIntent(intent);

        mAudioRouteListener = new AudioRouteManager.Listener() {
            @Override
            public void onChangedAudioRoute(AudioRouteManager.AudioRoute oldRoute,
                                            AudioRouteManager.AudioRoute newRoute) {
                // The route change may be reported on any thread, so the view updates are posted
                // to the UI thread.
                runOnUiThread(() -> {
                    showBluetoothUI();
                    setToggleStates();
                    updateAudioRouteButtonDrawable(newRoute);
                });
            }
        };
        mAudioRouteManager = AudioRouteManager.getInstance(getApplicationContext());
        // The subclass gets to use the manager before the listener is registered, so no route
        // callback can reach it earlier.
        onAudioRouteManagerResolved();
        mAudioRouteManager.register(mAudioRouteListener);

        mNativeCallEventToast = getLayoutInflater().inflate(R.layout.call_event_toast,
                (ViewGroup) findViewById(R.id.call_event_toast_root));

        mCallEventBroadcastReceiver = new CallEventBroadcastReceiver();
        mCallEventBroadcastReceiver.register(this);
        mCallsEndedBroadcastReceiver = new CallsEndedBroadcastReceiver();
        mCallsEndedBroadcastReceiver.register(this);

        sLog.d("oncreate end-ish");

        // Ask the service to resolve the calls this activity is showing.
        startService(new Intent(this, AccessionService.class)
                .setAction("com.cysadex.cp.Gamma.call.action.RESOLVE_CALLS")
                .putExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", mCallId)
                .putExtra("com.cysadex.cp.Gamma.pjsip.HELD_CALL_ID", mHeldCallId)
                .putExtra("com.cysadex.cp.Gamma.pjsip.MERGED_CALL_ID", mMergedCallId));
    }

    public void onMuteClicked(View view) {
        boolean showMute = ((TwoStateButton) view).isChecked();
        sLog.user("Mute clicked " , showMute);

        // Only issue the mute action if we have a valid call ID.
        if (mCallId != -1) {
            startService(new Intent(AbstractInCallActivity.this,
                         AccessionService.class).setAction("com.cysadex.cp.Gamma.call.action.MUTE")
                         .putExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", mCallId)
                         .putExtra("com.cysadex.cp.Gamma.pjsip.MUTE", showMute));
        }
        AnalyticsAgent.logEvent("Call mute",
                      "Button selected", showMute,
                      "Call type", getCallType());
    }

    public void onSpeakerClicked(View view) {
        boolean newState = ((TwoStateButton) view).isChecked();
        sLog.user("Speaker clicked: ", newState);

        // Request the audio route change.
        if (mAudioRouteManager != null) {
          AudioRouteManager.AudioRoute audioRoute =
                  newState ? AudioRouteManager.AudioRoute.SPEAKER : AudioRouteManager.AudioRoute.EARPIECE;
          mAudioRouteManager.requestAudioRoute(audioRoute);
        }
    }

    /**
     * Resumes the call jump status tracker, if there is one.
     */
    @Override
    protected void onResume() {
        if (mCallJumpStatusTracker != null) {
            mCallJumpStatusTracker.onResume();
        }

        super.onResume();
    }

    /**
     * Create the DTMF popup. Note that all the
     * interactive elements of this layout section belong to
     * in_call_dtmf_pad.xml, rather than this class.
     */
    @SuppressLint("InflateParams")
    private void createDTMFPad() {
        View dtmfEntryView = getLayoutInflater().inflate(R.layout.in_call_dtmf_pad, null);

        mDTMFWindow = new PopupWindow(dtmfEntryView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Called back when connected to the Engine. Does the following:
     * <ul>
     *  <li> Retrieve the interfaces via the binder
     *  <li> Retrieve call objects from interfaces
     *  <li> Start call timer
     * </ul>
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      super.onServiceConnected(name, binder);

      LocalBinderInterface localBinder = (LocalBinderInterface) binder;

      mCurrentCallsInterface = localBinder.getCurrentCallsInterface();
      mMeetingInterface = localBinder.getMeetingInterface();
      mCallsInterface = localBinder.getCallsInterface();

      // An id of -1 stands for no call. Later code handles a null result for any of the three.
      mCall = mCallsInterface.getCall(mCallId);
      mHeldCall = mCallsInterface.getCall(mHeldCallId);
      mMergedCall = mCallsInterface.getCall(mMergedCallId);

      boolean allowedThreeWay = false;
      boolean allowedCallJump = false;

      // If the account lookup fails, both flags stay false. The merge button is then hidden and no
      // call jump tracker is created.
      try {
        allowedThreeWay = accountInterface.isThreeWayCallingAllowed(mailboxId);
        allowedCallJump = accountInterface.isCallJumpAllowed(mailboxId);
      }
      catch (AccountException e) {
        e.handle(this);
      }

      // The tracker exists only when call jump is allowed. Every other use of it is null-checked.
      if (allowedCallJump) {
          mCallJumpStatusTracker = new CallJumpStatusTracker(this);
          mCallJumpStatusTracker.addObserver(this);
      }

      View threeWayButton = findViewById(R.id.mergeCallsButton);
      if (threeWayButton != null) {
        threeWayButton.setVisibility((allowedThreeWay)
                ? View.VISIBLE : View.GONE);
      }

      updateCallJumpUI();
      // Runs now because onNewIntent skips the state change while mCall is still unresolved.
      onCallStateChanged();

      if (mCallTimer != null && mCall != null) {
          mCallTimer.startTimer(mCall.getConnectTime());
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        super.onServiceDisconnected(name);
        mCurrentCallsInterface = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A missing extra gives -1. Only a real call id cancels a pending delayed finish.
        mCallId = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", -1);
        if (mCallId != -1) {
            // A call is in progress, so cancel any pending finish.
            sLog.i("Call in progress - ensure activity is not set to finish");
            mHandler.removeCallbacks(mFinishingTask);
            mFinishPending = false;
        }

        mHeldCallId = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.HELD_CALL_ID", -1);
        mMergedCallId = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.MERGED_CALL_ID", -1);

        if (mCallsInterface != null) {
          mCall = mCallsInterface.getCall(mCallId);
          mHeldCall = mCallsInterface.getCall(mHeldCallId);
          mMergedCall = mCallsInterface.getCall(mMergedCallId);
        }

        // The state is only replaced when the intent carries it, so an intent with ids only keeps
        // the previous state.
        if (intent.hasExtra("com.cysadex.cp.Gamma.pjsip.CALL_STATE")) {
            mCallState = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_STATE", Constants.CALL_STATE_DISCONNECTED);
            // Only notify onCallStateChanged if we already have an active call.
            // If we don't, onCallStateChanged will be called later in
            // onServiceConnected.
            if (mCall != null) {
              onCallStateChanged();
            }
        }

        sLog.i("onNewIntent for call ", mCall, ":", mCallId, " with held call ", mHeldCall, ":", mHeldCallId,
                " with merged call ", mMergedCall, ":", mMergedCallId);
    }

    @Override
    protected void onStop() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Release the proximity lock if the screen is on
        if (pm.isScreenOn()) {
            mProximityHelper.releaseProximityLock();
        }
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mCallJumpStatusTracker != null) {
            mCallJumpStatusTracker.onPause();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, final Bundle args) {
        Dialog returnDialog = null;

        switch (id) {
            case DIALOG_SWITCH_DEVICE:
                AlertDialog.Builder switchMenuBuilder = new AlertDialog.Builder(this);
                String[] switchDialogItems =
                        this.getResources().getStringArray(R.array.switch_dialog_items);

                // If we do not have a CallJumpStatusTracker (because we do not have any call jump
                // interface) then only offer the option to push the call to the mobile.
                CharSequence[] allowedActions = switchDialogItems;
                // Without a tracker the middle item is dropped, so a tap at index 1 here is the
                // last original item. The click handler below then only dismisses, because it
                // checks for the tracker before starting a jump.
                if (mCallJumpStatusTracker == null) {
                    allowedActions = new CharSequence[] {switchDialogItems[0], switchDialogItems[2]};
                }

                switchMenuBuilder.setTitle(R.string.switch_dialog_title).setItems(allowedActions,
                        (dialog, which) -> {

                            // Index 0 is always the mobile option in both lists. The number comes
                            // from the bundle built in showSwitchMenu.
                            if (which == 0) {
                                sLog.user("Chose to switch to mobile");
                                switchCallToCellNow(args.getString(ARGS_KEY_MOBILE_NUMBER));
                            } else if (mCallJumpStatusTracker != null && which == 1) {
                                doCallJump();
                            } else {
                                dialog.dismiss();
                            }
                        });

                returnDialog = switchMenuBuilder.create();

                break;
            default:
                returnDialog = super.onCreateDialog(id, args);
                break;
        }

        return returnDialog;
    }

    @Override
    protected void onDestroy() {
        if (mCallTimer != null) {
          mCallTimer.stopTimer();
          mCallTimer = null;
        }

        if (mCallJumpStatusTracker != null) {
            mCallJumpStatusTracker.onDestroy();
        }

        if (mProximityHelper != null) {
            mProximityHelper.destroy();
        }

        // Remove all callbacks and messages that might still be pending.
        if (mHandler != null) {
            // Clears the delayed finish, the DTMF unmute, the polling task and the jump check
            // together. mHandler is then nulled, so later callers must check it.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if (mDTMFWindow != null) {
            if (mDTMFWindow.isShowing()) {
                mDTMFWindow.dismiss();
            }
            mDTMFWindow = null;
        }

        if (mCallEventBroadcastReceiver != null) {
            mCallEventBroadcastReceiver.unregister(AbstractInCallActivity.this);
            mCallEventBroadcastReceiver = null;
        }

        if (mCallsEndedBroadcastReceiver != null) {
            mCallsEndedBroadcastReceiver.unregister(this);
            mCallsEndedBroadcastReceiver = null;
        }

        if (mToneGenerator != null) {
          mToneGenerator.release();
        }

        if (mAudioRouteManager != null) {
          mAudioRouteManager.unregister(mAudioRouteListener);
          // Nulling the manager turns setProximityLock, onSpeakerClicked and onAudioRouteClicked
          // into no-ops afterwards.
          mAudioRouteManager = null;
        }

        super.onDestroy();
    }

    /**
     * <p>
     * Mark the call as active, start the call timer and, if the dev setting
     * says so, mute the call.
     * </p>
     */
    protected void onCallActive() {
        mButtonsHelper.setCallState(ButtonsHelper.CallState.ACTIVE);
        if (mCallTimer != null && mCall != null) {
          mCallTimer.startTimer(mCall.getConnectTime());
        }

        // The mute is applied every time the call becomes active, not only the first time.
        if (mCall != null && Overrides.MUTE_ON_ANSWER.isEnabled(this)) {
            sLog.w("Automatically muting call due to dev setting");
            mCall.setMuted(true);
        }
    }

    /**
     * <p>
     * Stop the call timer and cancel any uplift attempt in progress.
     * </p>
     */
    protected void onCallDown() {
        if (mCallTimer != null) {
          mCallTimer.stopTimer();
        }

        // Cancels only an uplift still in progress; success clears the reference.
        if (mUpliftMeetingAttempt != null) {
            mUpliftMeetingAttempt.cancel();
        }
    }

    /**
     * <p>
     * Called when the app has received notification that the state of the call being shown on this
     * screen has changed.
     * </p>
     */
    private void onCallStateChanged() {
        // States 6 and 100 are both handled as an ended call. Any value not listed, including the
        // initial -1, changes nothing.
        switch (mCallState) {
        case Constants.CALL_STATE_EARLY:
            onEarlyCall();
            break;

        case Constants.CALL_STATE_NULL:
        case Constants.CALL_STATE_CALLING:
        case Constants.CALL_STATE_CONNECTING:
            onConnectingCall();
            break;

        case Constants.CALL_STATE_CONFIRMED:
            onCallActive();
            break;

        case Constants.CALL_STATE_DISCONNECTED:
        case Constants.CALL_STATE_LOCAL_HANGUP:
            onCallDown();

            sLog.i("Call ID ", mCallId, " has ended");

            if (mHandler != null) {
                // Stop checking for further call status changes as the current
                // call has ended.
                mHandler.removeCallbacks(mPollingTask);
            }

            // A held call keeps the activity open after the shown call ends.
            if (mHeldCallId == -1) {
                sLog.i("No other call in progress so finishing");
                mProximityHelper.releaseProximityLock();

                // Show the end call image for a short time before finishing the activity
                if (mHandler != null && mCall != null) {
                    sLog.i("Finishing soon: ", hashCode());
                    this.mHandler.postDelayed(mFinishingTask, END_CALL_DELAY);
                    mFinishPending = true;
                } else {
                    if (!AbstractInCallActivity.this.isFinishing()) {
                        sLog.i("Finishing immediately: ", hashCode());
                        AbstractInCallActivity.this.finish();
                    }
                }
            }
            break;
        }
    }

    // OnClick handler for DTMF buttons
    public void onDtmfClicked(View v) {
        String num = ((DTMFButtonView) v).getNumberText();

        // Digits accumulate across presses for display in the dialed number field.
        mWholeNumber = mWholeNumber + num;
        sLog.d("DTMF clicked " , num);
        mDialedNumber = (EditText) mDTMFWindow.getContentView().findViewById(
                R.id.dialer_target_number);

        mDialedNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                mDialedNumber.setSelection(mDialedNumber.getText().length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        mDialedNumber.setText(mWholeNumber);
        // The digit is sent on the active call and, below, also on a merged call, so both parties
        // receive it.
        mCall.sendDtmf(num);

        // If there's a merged call, send the DTMF tone on that too
        if (mMergedCall != null) {
            mMergedCall.sendDtmf(num);
        }

        // Created on the first key press and kept for the activity's lifetime. If creation fails,
        // no local tone plays and the call is not muted for DTMF, but the digit is still sent.
        if (mToneGenerator == null) {
          try {
            // 100 is the tone generator's maximum volume.
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL,
                    ToneGenerator.MAX_VOLUME);
          }
          catch (RuntimeException e) {
            sLog.exception("Failed to create DTMF tone generator", e);
          }
        }


        if (mToneGenerator != null) {
            // if we're not currently muting, mute for 500ms
            if (mMuteForDtmf || !mCall.isMuted()) {
              mMuteForDtmf = true;
              mHandler.removeCallbacks(mMuteForDtmfRunnable);
              mHandler.postDelayed(mMuteForDtmfRunnable, 500L);
              mCall.setMuted(true);
              sLog.i("mute for DTMF");
            }

            // play DTMF tone if dial pad tones are enabled
            boolean playDtmf = Settings.System.getInt(
                  getContentResolver(), Settings.System.DTMF_TONE_WHEN_DIALING, 1) != 0;

            if (playDtmf) {
              // Plays a 100 ms local tone for the digit.
              mToneGenerator.startTone(DTMFToneTranslator.digitToToneType(num), 100);
            }
        }
    }

    // OnClick handler for Hangup
    public void onHangupClicked() {
        sLog.user("Call hangup");
        // Only issue the hangup action if we have a valid call ID.
        if (mCallId != -1) {
            startService(new Intent(AbstractInCallActivity.this,
                         AccessionService.class).setAction("com.cysadex.cp.Gamma.call.action.HANGUP")
                         .putExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", mCallId));
        }
        // Finish the in-call activity if there is no held call left.
        AnalyticsAgent.logEvent("Call hung up",
                         "Call type", getCallType());
        // The hangup request is sent without waiting for a result. The activity finishes at once
        // only when no held call remains.
        if (mHeldCallId == -1) {
            finish();
        }
    }

    public void onHideKeypadClicked(View v) {
        hideKeypadButton = getContentView().findViewById(
                R.id.hide_keypad_button);

        if (mDTMFWindow.isShowing()) {
            mDTMFWindow.dismiss();
            hideKeypadButton.setVisibility(View.GONE);
            mButtonsHelper.makeSpaceForKeypad(false);
            mButtonsHelper.update();
        }
    }

    /* Proximity sensor methods */

    protected abstract void initialiseProximitySensor();

    /**
     * <p>
     * Set or clear the proximity lock, depending whether or not the audio route is set to speaker
     * phone.
     * </p>
     */
    protected void setProximityLock() {

      if (mAudioRouteManager != null) {
        // On speaker the phone is not held to the ear, so the proximity lock is released; every
        // other route acquires it.
        if (mAudioRouteManager.getAudioRoute() == AudioRouteManager.AudioRoute.SPEAKER) {
            // If we are using speakerphone, don't try to set the
            // proximity lock.
            sLog.d("Trying to set proximity lock with speaker on");
            mProximityHelper.releaseProximityLock();

        } else {
            // Acquire the proximity lock.
            sLog.d("Speaker not on, acquire proximity lock.");
            mProximityHelper.acquireProximityLock();
        }
      }
    }

    @Override
    public void respectCustomProximityLock(boolean isActive) {
        // Before a content view exists there is nothing to dim or restore, so the lock change is
        // ignored.
        if (getContentView() == null) {
            sLog.i("No ContentView - don't attempt to activate proximity lock");
            return;
        }

        if (isActive) {
            onProximityLockActive();
        } else {
            onProximityLockInactive();
        }
    }

    /**
     * Called when the proximity lock is activated (eg. by holding the phone to
     * one's ear, covering the proximity sensor).
     */
    protected abstract void onProximityLockActive();

    /**
     * Called when the proximity lock is released (eg. by pulling the phone
     * away from one's ear, revealing the proximity sensor).
     */
    protected abstract void onProximityLockInactive();

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While the custom proximity lock is active, every touch is consumed so cheek presses
        // reach no view.
        if (mProximityHelper.isCustomProximityLockActive()) {
            // Swallow any input if the proximity lock is activated (i.e. the
            // view is "sleeping").
            return true;
        }
        // Dispatch the original touch event to its destination.
        return super.dispatchTouchEvent(ev);
    }

    public void onStatsClicked(View v) {
        Intent intent = new Intent(this, CallStatsActivity.class)
            .putExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", mCallId);
        startActivity(intent);
    }

    protected boolean pushToCellAllowed() {
        boolean ptcAllowed = false;

        if (accountInterface != null) {
            try {
                // Allow push / switch to cell if both the server has allowed
                // it, and Android thinks we could support it from a telephony
                // point of view, and a mobile number is set
                if (NativeTelephonyUtils.supportsTelephony(this) &&
                    accountInterface.isPushToCellAllowed(mailboxId)) {
                    String mnum = Constants.getString(this, "mobilenumber", "");
                    if (mnum != null && mnum.length() > 0) {
                        ptcAllowed = true;
                    }
                }
            }
            catch (AccountException e) {
                sLog.exception("Account error: ", e);
            }
        }

        return ptcAllowed;
    }

    protected String getPushToCellNumber() {
        String mobnum = null;
        // Returns the number in E.164 form, or null when push to cell is not allowed or no number
        // is stored. A null return makes switchCall go straight to a call jump.
        if (pushToCellAllowed()) {
            mobnum = Constants.getString(this, "mobilenumber", "");
            if (mobnum != null && mobnum.length() > 0) {
              return KoinJavaComponent.get(CommPortalPhoneNumberUtil.class).formatNumberAsE164(mobnum);
            }
        }

        return null;
    }

    /**
     * Make the API call to perform the call jump, if available.
     */
    protected void doCallJump() {
        sLog.user("doCallJump");
        AnalyticsAgent.logEvent("Jump pushed call");

        if (mCallJumpInfo != null) {
            CallStatus callStatus = mCallJumpInfo.getCallStatus();
            if (CallJumpStatusTracker.isCallJumpCurrentlyAvailable(mCallJumpInfo)) {
                // An EAS error blocks the jump with a toast. Otherwise the jump is sent using the
                // call id from the current jump info.
                ErrorsIntent.ErrorsMailbox easError =
                        (ErrorsIntent.ErrorsMailbox) ErrorsIntent.get().triggered(AbstractInCallActivity.this);
                if (easError != null && easError.isEasError()) {
                    sLog.d("Tried to jump while EAS error");
                    ToastDisplayer toastDisplayer = new ToastDisplayer(AbstractInCallActivity.this);
                    toastDisplayer.showToast(R.string.error_toast_preamble_jump,
                            R.string.ERROR_SERVER_ERROR, 0, 0, Toast.LENGTH_LONG);
                } else {
                    sLog.d("Ok to try jump");
                    ResultReceiver resultReceiver = onStartCallJump();

                    mCurrentCallsInterface.callJump(mailboxId, mSipStore.getCPUsername(), false,
                                                    callStatus.callId, resultReceiver);
                }
            } else {
                // If jump is unavailable for another reason, no toast is shown.
                if (mMergedCall != null) {
                    sLog.i("Cannot jump call, have merged call ", mMergedCall);
                    new ToastDisplayer(this).showToast(R.string.call_jump_merged, Toast.LENGTH_LONG);
                }
                else if (mCallJumpInfo.getNumConnectedCalls() > 1) {
                    sLog.i("Cannot jump call, have multiple calls");
                    new ToastDisplayer(this).showToast(R.string.call_jump_multiple, Toast.LENGTH_LONG);
                }
            }
        } else {
            sLog.e("Tried to jump call with no CallJumpInfo");
            new ToastDisplayer(this).showToast(R.string.call_jump_failed, Toast.LENGTH_LONG);
        }
    }

    /**
     * Dismiss the Keypad  popup window.
     */
    protected void dismissKeypad() {
        // Remove mDTMFWindow from screen
        if (mDTMFWindow.isShowing()) {
             mDTMFWindow.dismiss();
        }
    }

    /**
     * Get the view the keypad popup is positioned against.
     */
    protected abstract View getKeypadView();

    public void onKeypadClicked(View v) {
        // Show or hide the keypad based on whether it is currently visible
        boolean isKeypadVisible = mDTMFWindow.isShowing();

        AnalyticsAgent.logEvent("Call keypad", "Button selected",
              !isKeypadVisible, "Call type", getCallType());
        sLog.user("Keypad clicked " , isKeypadVisible);
        setKeypadVisible(!isKeypadVisible);
    }

    public void onAudioRouteClicked() {
        sLog.user("Audio Route clicked");
        if (mAudioRouteManager != null) {
          Dialog audioRouteDialog = createAudioRouteDialog();
          audioRouteDialog.show();
        }
    }

    private Dialog createAudioRouteDialog() {

      AlertDialog.Builder builder = new AlertDialog.Builder(
              new ContextThemeWrapper(this, R.style.dialogRadioButtons));
      AudioRouteManager.AudioRoute currentAudioRoute = mAudioRouteManager.getAudioRoute();
      int checkedItem = 0;

      switch(currentAudioRoute) {
        case EARPIECE:
          checkedItem = 0;
          break;
        case SPEAKER:
          checkedItem = 1;
          break;
        case BLUETOOTH:
          checkedItem = 2;
          break;
        default:
          break;
      }

      builder.setTitle(R.string.audio_route).setSingleChoiceItems(R.array.audio_routes,
                checkedItem, (dialog, which) -> {
                       AudioRouteManager.AudioRoute audioRoute = AudioRouteManager.AudioRoute.EARPIECE;

                       switch (which) {
                         case 0:
                           audioRoute = AudioRouteManager.AudioRoute.EARPIECE;
                           break;
                         case 1:
                           audioRoute = AudioRouteManager.AudioRoute.SPEAKER;
                           break;
                         case 2:
                           audioRoute = AudioRouteManager.AudioRoute.BLUETOOTH;
                           break;
                         default:
                           break;
                        }

                        sLog.user("Chose to use audio route: ", audioRoute);
                        AnalyticsAgent.logEvent("Call speaker", "Button selected",
                            AudioRouteManager.AudioRoute.SPEAKER == audioRoute, "Call type", getCallType());

                        mAudioRouteManager.requestAudioRoute(audioRoute);
                        dialog.dismiss();
                }).setNegativeButton(R.string.global_Cancel,(dialog, which) -> {
                    sLog.user("Chose to dismiss audio route selection");
                });

       return builder.create();
    }

    private void updateAudioRouteButtonDrawable(AudioRouteManager.AudioRoute audioRoute) {
        Drawable image = null;

        switch(audioRoute) {
          case BLUETOOTH:
            image = getResources().getDrawable(R.drawable.audio_route_btsource);
            break;
          case EARPIECE:
            image = getResources().getDrawable(R.drawable.audio_route_earpiece);
            break;
          case SPEAKER:
            image = getResources().getDrawable(R.drawable.audio_route_speaker);
            break;
          default:
            break;
        }

      mAudioRouteButton.setCompoundDrawablesWithIntrinsicBounds(null, image, null, null);

    }

    /**
     * Toggles whether or not the keypad should be visible (in conjunction
     * with the hideKeypad button).
     */
    protected void setKeypadVisible(boolean visible) {
        // Space is made for the keypad before its anchor position is read.
        if (visible) {
            mButtonsHelper.makeSpaceForKeypad(true);
            View keypadView = getKeypadView();

            Display display = getWindowManager().getDefaultDisplay();
            int screenHeight = display.getHeight();

            int[] location = new int[2];
            keypadView.getLocationOnScreen(location);

            // As the popup window shows from the bottom, add 48 dp to the
            // offset to compensate for the 48dp size of the phone/mute buttons.
            int verticalOffset = ViewUtils.dpToPx(this, 48);

            int horizontalPosition;
            // Heights up to 480 px use the bottom-left placement with only the 48 dp offset.
            if (screenHeight <= 480) {
                // For the smallest screen sizes, align START + BOTTOM.
                horizontalPosition = Gravity.START | Gravity.BOTTOM;
            } else {
                // For larger screens, centre horizontally, align from the
                // BOTTOM, and then apply an offset calculated from the
                // position of the keypad view.
                horizontalPosition = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                // Offset is measured up from the screen bottom to the keypad view's top. For
                // example, with a 1920 px screen, the view top at 1500 and density 3: 144 + 420 =
                // 564 px.
                verticalOffset += screenHeight - location[1];
            }

            // Display keypad popup.
            mDTMFWindow.showAtLocation(keypadView, horizontalPosition, 0, verticalOffset);
            hideKeypadButton = getContentView().findViewById(
                    R.id.hide_keypad_button);

            hideKeypadButton.setVisibility(View.VISIBLE);

        } else {
             // Hiding relies on hideKeypadButton having been looked up when the keypad was shown
             // or by onHideKeypadClicked.
             mDTMFWindow.dismiss();
             mButtonsHelper.makeSpaceForKeypad(false);
             hideKeypadButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof CallJumpInfo) {
            // Observer callbacks can come from any thread. The field is assigned on the UI thread,
            // so it is only ever written there.
            runOnUiThread(() -> {
                mCallJumpInfo = (CallJumpInfo) data;
                sLog.i("Received updated CallJumpInfo with number of connected calls ",
                      mCallJumpInfo.getNumConnectedCalls());
                updateCallJumpUI();
            });
        } else {
            sLog.w("Unexpected update received");
        }
    }

    protected void switchCall() {
        sLog.d("switchCall");

        String mobnum = getPushToCellNumber();

        if (mobnum != null) {
            // If push to cell is available, then show dialog with all options
            showSwitchMenu(mobnum);
        } else {
            // If push to cell is not available, then attempt the call jump right away
            doCallJump();
        }
    }

    /**
     * Switch the call to cell. Provide immediate confirmation of the switch by
     * showing a toast.
     */
    @SuppressLint("InflateParams")
    protected void switchCallToCellNow(String mobnum) {
        AnalyticsAgent.logEvent("Switch to cell");
        // The confirmation toast is shown straight after the transfer request, without waiting for
        // its outcome.
        mCall.transferCall(mobnum);

        // Create and show a toast
        View contents = getLayoutInflater().inflate(R.layout.call_switch_to_cell_toast, null);
        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(contents);
        toast.show();
    }

    private void showSwitchMenu(String mobnum) {
        // Create a bundle of the mobile number for the dialog.
        Bundle bundle = new Bundle();
        bundle.putString(ARGS_KEY_MOBILE_NUMBER, mobnum);
        // The bundle is passed to onCreateDialog as its args, which reads the number from there.
        showDialog(DIALOG_SWITCH_DEVICE, bundle);
    }

    abstract void hidePersistentCallEventToast(CallEvent callEvent);

    abstract void showCallEventToast(CallEvent callEvent);

    protected int getToastText(CallEvent callEvent) {
        boolean hasHeld = (mHeldCallId != -1);
        boolean hasMerged = (mMergedCallId != -1);

        // The switch wording is used only when push to cell is allowed, there is no held or merged
        // call, and the event says switching would help.
        boolean useSwitchString = (pushToCellAllowed() &&
                                   !hasHeld &&
                                   !hasMerged &&
                                   callEvent.willSwitchingHelp());
        if (useSwitchString) {
            return callEvent.getToastTextResIdSwitch();
        } else {
            return callEvent.getToastTextResId();
        }
    }

    protected void showNativeCallEventToast(CallEvent callEvent) {
        sLog.i("Show native toast for CallEvent ", callEvent);

        // Get toast components
        TextView text = (TextView) mNativeCallEventToast.findViewById(R.id.call_event_toast_text);
        ImageView icon = (ImageView) mNativeCallEventToast.findViewById(R.id.call_event_toast_icon);

        int textId = getToastText(callEvent);
        text.setText(textId);
        icon.setImageResource(callEvent.getToastIconResId());

        // Create the toast itself
        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_LONG);

        toast.setGravity(Gravity.CENTER, 0,0);

        // The same inflated view is reused for every toast, so its text and icon are reset each
        // time above.
        toast.setView(mNativeCallEventToast);

        toast.show();
      }

    protected void setVideoEnabled(boolean isVideoEnabled) {
        sLog.i("setVideoEnabled: ", isVideoEnabled);
        mCall.setVideoEnabled(isVideoEnabled);

        // Let listeners know that local video has been enabled / disabled.
        Intent intent = new Intent("video_enabled")
                .putExtra("is_video_enabled", isVideoEnabled)
                .putExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", mCallId);
        // The broadcast is local to the app and carries the call id so listeners can tell which
        // call changed.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Implemented by subclasses to take whatever action they need as a result of a call jump.
     *
     * @return the receiver for the result of the call jump.
     */
    protected abstract ResultReceiver onStartCallJump();

    protected void onCallJumpRequested() {
        sLog.d("onCallJumpRequested");

        // ask the mToastDisplayer to show a toast
        mToastDisplayer.showToast(R.string.starting_call_switch, Toast.LENGTH_LONG);

        // Ten seconds (10000 ms) after the request, a state other than 6 or 100 is taken to mean
        // the jump failed.
        if (!isFinishing()) {
            // Schedule a check for 10 seconds later to see if the callJump has
            // worked.
            // If it has, then the call will have ended and the activity will be
            // finishing.
            // If it has failed, warn the user.

            if (mHandler != null) {
                // This is removed with every other handler message in onDestroy, so it cannot fire
                // after the activity is destroyed.
                mHandler.postDelayed(() -> {
                    if (!isFinishing() && (mCallState != Constants.CALL_STATE_DISCONNECTED &&
                            mCallState != Constants.CALL_STATE_LOCAL_HANGUP)) {
                        sLog.i("Call failed to jump.  Showing toast");

                        // ask the mToastDisplayer to show a toast
                        mToastDisplayer.showToast(R.string.failed_call_switch, Toast.LENGTH_LONG);

                    }
                }, 10 * 1000);
            }
        }
    }

    protected void updateCallDetails(CallsInterface.Call call) {
        // If we have a null call, we have nothing to update.
        sLog.d("Updating call details for call: ", call);
        String oldCallName = mCurrentCallName;

        if (call != null) {
            int callId = call.getCallId();
            int index = mCallIdToCallDetailsMap.indexOfKey(callId);
            if (index < 0) {
                sLog.i("No stored result for call: ", call);
                BaseContactLookup contactLookup = new BaseContactLookup(AbstractInCallActivity.this,
                        new InAudioCallContactDetails(call), true);
                mCallIdToLookupMap.put(callId, contactLookup);

                // We store a null value for the contact details here, in order to ensure that
                // we don't launch multiple lookup tasks for the same call. The result is stored
                // in storeResult.
                mCallIdToCallDetailsMap.put(callId, null);
                CallsInterface.CallNameAndNumber nameAndNumber = call.getNameAndNumber();
                contactLookup.execute(nameAndNumber.getNumber(), nameAndNumber.getDisplayName());
            } else {
                // Retrieve a previously stored result. This may even be null, signifying that we
                // got no contact details
                AbstractContactDetails contactDetails = mCallIdToCallDetailsMap.get(callId);
                sLog.d("Found stored result: ", contactDetails, " for call", call);
                if (contactDetails != null) {
                    // A call id is matched against held, active and merged in that order, and only
                    // the first match is updated.
                    if (mHeldCallId == callId) {
                        sLog.i("Updating contact details for held call");
                        ViewContactDetails.updateContactDetails(this, contactDetails, -1, null,
                                (ImageView) findViewById(R.id.contact_on_hold_picture),
                                (TextView) findViewById(R.id.tv_in_call_swap_initials),
                                mContactImageLoader, false);
                        mCurrentCallName = contactDetails.mName;
                    } else if (mCallId == callId) {
                        sLog.i("Updating contact details for active call");
                        ViewContactDetails.updateContactDetails(this, contactDetails, -1,
                                (TextView) findViewById(R.id.contactName),
                                (ImageView) findViewById(R.id.wholeContactPicture),
                                (TextView) findViewById(R.id.tv_in_call_full_contact_initials),
                                mContactImageLoader, true);
                        mCallName = contactDetails.mName;
                        mCurrentCallName = contactDetails.mName;

                        // If the number matches one or more UC capable contacts, choose the first
                        // one in order to allow the call to be uplifted to a meeting.
                        String imNumber = null;
                        if (contactDetails.mUnformattedNumber != null) {
                            ChatLookupUtils chatLookupUtils = KoinJavaComponent.get(ChatLookupUtils.class);
                            List<String> imNumbers =
                                chatLookupUtils.chatAddressesFromNumber(contactDetails.mUnformattedNumber,
                                                                        true);

                            if (!imNumbers.isEmpty()) {
                                imNumber = imNumbers.get(0);
                            }
                        }
                        setCallImAddress(imNumber);

                        TextView extraIdentityInfoBox = (TextView) findViewById(R.id.extraIdentityInfo);
                        if (extraIdentityInfoBox != null) {
                            String extraOrigIdInfo = getIntent()
                                    .getStringExtra("com.cysadex.cp.Gamma.pjsip.EXTRA_ID_INFO");
                            // A null or empty extra hides the box.
                            if ((extraOrigIdInfo != null) && (extraOrigIdInfo.length() > 0)) {
                                sLog.i("Have extra originating party identity info to display");
                                extraIdentityInfoBox.setVisibility(View.VISIBLE);
                                extraIdentityInfoBox.setText(extraOrigIdInfo);
                            } else {
                                extraIdentityInfoBox.setVisibility(View.GONE);
                            }
                        }
                    } else if (mMergedCallId == callId) {
                        sLog.i("Updating contact details for merged call");
                        ViewContactDetails.updateContactDetails(this, contactDetails, -1,
                                (TextView) findViewById(R.id.mergedContactName),
                                (ImageView) findViewById(R.id.wholeContactPicture),
                                (TextView) findViewById(R.id.tv_in_call_full_contact_initials),
                                mContactImageLoader, true);
                        // For a merged pair, the active call's details move into the bitten pie
                        // picture. This relies on mCall being set and its lookup having run.
                        ViewContactDetails.updateContactDetails(this,
                                mCallIdToCallDetailsMap.get(mCall.getCallId()), -1,
                                (TextView) findViewById(R.id.contactName),
                                (ImageView) findViewById(R.id.contactBittenPiePicture),
                                (TextView) findViewById(R.id.tv_in_call_bitten_pie_initials),
                                mContactImageLoader, true);

                        // Show the bitten pie picture
                        View bittenPiePicture = findViewById(R.id.in_call_contact_picture_bitten_pie_container);

                        if (bittenPiePicture != null) {
                            bittenPiePicture.setVisibility(View.VISIBLE);
                        }

                        // Show the 'and'
                        if (!Strings.isEmpty(contactDetails.mName)) {
                            View and = findViewById(R.id.mergedContactAnd);

                            if (and != null) {
                                and.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }

        // If the call name has changed, inform the subclass.
        if (mCurrentCallName != null &&
            (oldCallName == null || !oldCallName.equals(mCurrentCallName))) {
            sLog.d("Current call name changed to ", mCurrentCallName);
            currentCallNameChanged(mCurrentCallName);
        }
    }

    abstract void currentCallNameChanged(String callName);

    /**
     * Stores the result of a call details lookup.
     *
     * @param call The call to which the result of the lookup pertains.
     * @param callDetails The retrieved details.
     */
    private void storeResult(CallsInterface.Call call, AbstractContactDetails callDetails) {
        // This replaces the null placeholder with the result, so the updateCallDetails call below
        // takes the stored-result branch.
        mCallIdToCallDetailsMap.put(call.getCallId(), callDetails);
        updateCallDetails(call);
    }

    /**
     * Contact details for a call, which are stored against the call once the lookup completes.
     */
    private class InAudioCallContactDetails extends AbstractContactDetails {
        private final CallsInterface.Call mLookupCall;

        InAudioCallContactDetails(CallsInterface.Call call) {
            super();
            this.mLookupCall = call;
        }

        @Override
        public void updateContactDetails(Context context) {
            // Called when the lookup completes. It stores this object against the call it was
            // created for, not against whatever call is current.
            AbstractInCallActivity.this.storeResult(mLookupCall, this);
        }
    }

    protected void setCallImAddress(String number) {
        sLog.i("Setting IM address to ", number);
        mCallImAddress = number;
    }

    public void onMeetingClicked(View view) {
        sLog.user("Clicked the meeting button");
        if (mMeetingInterface == null) {
            sLog.w("Unable to uplift as meeting interface is null");
            mToastDisplayer.showToast(R.string.call_uplift_failed_no_sdk, Toast.LENGTH_LONG);
        } else {
            long currentTime = SystemClock.elapsedRealtime();
            // A click within UPLIFTING_DISPLAY_TIME (300000 ms) after mUpliftTime is ignored, even
            // while a meeting interface exists.
            if (currentTime < mUpliftTime + UPLIFTING_DISPLAY_TIME) {
                sLog.w("Ignoring uplift as uplift already in progress since ", mUpliftTime);
            } else if (!IMHelper.shouldBeSignedIn(this)) {
                sLog.w("Can't uplift as not signed into IM");
                mToastDisplayer.showToast(R.string.call_uplift_failed_sign_in, Toast.LENGTH_LONG);
            } else if (mCallImAddress == null) {
                sLog.w("Can't uplift as no IM address");
                mToastDisplayer.showToast(R.string.call_uplift_failed_im_contact, Toast.LENGTH_LONG);
            } else {
                LocalizedPresence contactPresence = IMUtils.getPresence(this, mCallImAddress);
                if (contactPresence == null) {
                    sLog.w("Can't uplift as no presence for ", mCallImAddress);
                    mToastDisplayer.showToast(R.string.call_uplift_failed_im_contact, Toast.LENGTH_LONG);
                } else if (!contactPresence.canBeInvitedToMeeting()) {
                    sLog.w("Can't uplift as contact (", mCallImAddress, ") is not online");
                    String errorText = getString(R.string.call_uplift_failed_contact_offline, mCallName);
                    mToastDisplayer.showToast(errorText, Toast.LENGTH_LONG);
                } else if (mHeldCallId != -1) {
                    sLog.w("Can't uplift as there is a held call");
                    mToastDisplayer.showToast(R.string.call_uplift_failed_held_call, Toast.LENGTH_LONG);
                } else if (mMergedCallId != -1) {
                    sLog.w("Can't uplift as there is a merged call");
                    mToastDisplayer.showToast(R.string.call_uplift_failed_merged_call, Toast.LENGTH_LONG);
                } else {
                    doMeetingUplift();
                }
            }
        }
    }

    private void doMeetingUplift() {
        AnalyticsAgent.logEvent("User Created new Meeting", "From", "Call");
        // The address is read before setUplifting runs, so the request uses the value checked in
        // onMeetingClicked.
        String callImAddress = mCallImAddress;
        setUplifting();
        if (mMeetingInterface != null) {
            mUpliftMeetingAttempt =
            mMeetingInterface.upliftCall(
                                    callImAddress, mCallId,
                                    new AccessionMeetingCallback() {

                                        @Override
                                        public void onSuccess(String conversationId) {
                                            sLog.i("Succeeded in uplifting call", mCallId, " to ",
                                                   conversationId);

                                            // Remove reference as no longer uplifting
                                            mUpliftMeetingAttempt = null;
                                        }

                                        @Override
                                        public void onFailure(AccessionMeetingError error) {
                                            sLog.e("Uplift failed: ", error);
                                            String toastText;
                                            // The failure message names the contact when a name is
                                            // known, and otherwise shows the call's number.
                                            if (mCallName == null || mCallName.isEmpty()) {
                                                toastText = getString(error.getResourceId(),
                                                                      mCall.getNameAndNumber().getNumber());
                                            } else {
                                                toastText = getString(error.getResourceId(),
                                                                      mCallName);
                                            }
                                            mToastDisplayer.showToast(toastText, Toast.LENGTH_LONG);

                                            // Remove the 'Uplifting' box.
                                            setUpliftFailed();
                                        }
                                    });
        }
    }

    protected String getCallType() {
        return "Audio";
    }

    abstract void updateCallJumpUI();

    protected abstract void setUplifting();

    protected abstract void setUpliftFailed();

    protected abstract View getContentView();

    protected abstract void onAudioRouteManagerResolved();

    protected abstract void onConnectingCall();

    protected abstract void onEarlyCall();

    protected abstract void showBluetoothUI();

    /**
     * Method called to do whatever is needed to display the in-call screen with the correct circle
     * icons selected.
     */
    abstract void setToggleStates();

    /**
     * Method called to inflate the layout file and find all of the views.
     */
    protected abstract void inflateLayoutAndFindViews();

    /**
     * Receiver for the persistent call event and in-call UI update broadcasts.
     */
    class CallEventBroadcastReceiver extends AccessionMultiLocalBroadcastReceiver {
        @Override
        protected @NonNull IntentFilter getIntentFilter() {
            IntentFilter intentFilter = new IntentFilter("NotifyPersistentCallEvent");
            intentFilter.addAction("CancelPersistentCallEvent");
            intentFilter.addAction("com.cysadex.cp.Gamma.pjsip.action.UPDATE_IN_CALL_UI");
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("NotifyPersistentCallEvent")) {
                CallEvent callEvent = (CallEvent) intent.getSerializableExtra("CallEvent");
                sLog.d("Received notification of CallEvent: ", callEvent);
                // An identity change updates the extra-info box in place. All other events are
                // shown as toasts.
                if (callEvent == CallEvent.EXTRA_REMOTE_IDENTITY_CHANGE) {
                  Bundle intentExtras = intent.getExtras();
                  String extraOrigIdInfo = intentExtras.getString("com.cysadex.cp.Gamma.pjsip.EXTRA_ID_INFO");
                  TextView extraIdentityInfoBox = (TextView) AbstractInCallActivity.this.findViewById(R.id.extraIdentityInfo);

                  // A missing value or missing box hides the box when it exists.
                  if (extraOrigIdInfo == null ||
                      extraIdentityInfoBox == null) {

                    if (extraIdentityInfoBox != null) {
                      extraIdentityInfoBox.setVisibility(View.GONE);
                    }
                  } else {
                    sLog.i("Have updated info to display");
                    extraIdentityInfoBox.setVisibility(View.VISIBLE);
                    extraIdentityInfoBox.setText(extraOrigIdInfo);
                  }
                } else {
                    AbstractInCallActivity.this.showCallEventToast(callEvent);
                }
            } else if (action.equals("CancelPersistentCallEvent")) {
                CallEvent callEvent = (CallEvent) intent.getSerializableExtra("CallEvent");
                sLog.d("Received cancellation of CallEvent: ", callEvent);
                AbstractInCallActivity.this.hidePersistentCallEventToast(callEvent);
            } else if (action.equals("com.cysadex.cp.Gamma.pjsip.action.UPDATE_IN_CALL_UI")) {
                sLog.d("Received update to the UI");
                // The broadcast intent is treated as a new intent. Any id extra it lacks resets
                // that id to -1.
                AbstractInCallActivity.this.onNewIntent(intent);
            }
        }
    }

    class CallsEndedBroadcastReceiver extends AccessionLocalBroadcastReceiver {

        CallsEndedBroadcastReceiver() {
            super("com.cysadex.cp.Gamma.pjsip.NoCallsInProgress");
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // onDestroy nulls this field after unregistering, so a broadcast already in flight is
            // dropped here.
            if (mCallsEndedBroadcastReceiver == null) {
                // If we have already been destroyed, ignore.
                sLog.w("Call ended broadcast after onDestroy");
                return;
            }

            String intentAction = intent.getAction();
            if (action.equals(intentAction)) {
                sLog.i("No calls requiring UI any more");
                // If we have already started finishing due to the end of one call, don't
                // respond to this broadcast about the end of other calls
                if (!mFinishPending) {
                    // A broadcast without a state defaults to 6, which takes the ended-call path
                    // in onCallStateChanged.
                    mCallState = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_STATE", Constants.CALL_STATE_DISCONNECTED);
                    onCallStateChanged();
                }
            }
        }
    }
}
