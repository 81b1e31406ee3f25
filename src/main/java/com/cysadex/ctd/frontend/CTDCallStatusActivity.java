/*
 * Shows the progress of a click-to-dial call and lets the user end it or hide the screen. onCreate
 * reads the source, target and mailbox from the launching Intent, builds the UI and schedules a
 * one-shot seven-second check. onServiceConnected then places the call at most once and registers
 * a receiver for status broadcasts. Each status, whether broadcast, read from an existing call or
 * injected by the timer, goes through updateStatus, which redraws the screen and, for end states,
 * calls fadeOutActivity to stop listening, dim the UI and finish after a delay. The timer reads
 * mReceivedUpdateFromService to decide whether the call silently failed.
 */
package com.cysadex.ctd.frontend;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.avatar.AbstractContactImageLoader;
import com.cysadex.avatar.NumberContactImageLoader;
import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.common.Constants;
import com.cysadex.common.OrientationUtils;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.Utils;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.ContactNumberUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.ctd.CTDCallData;
import com.cysadex.ctd.CTDCallInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.network.Network;

import java.util.Timer;
import java.util.TimerTask;

import org.koin.java.KoinJavaComponent;

public class CTDCallStatusActivity extends LoggedInActivity {
    private static final Logger sLog = new Logger(CTDCallStatusActivity.class);

    // Utility object for notifying user of temporary status
    private ToastDisplayer mToaster;

    // Elements on CTDCallStatus page
    private ImageView mCTDImage;
    private ImageView mContactImage;
    private TextView mContactInitials;
    private TextView mStatusView;
    private TextView mNameView;
    private ImageView mCtdLogo;
    private ImageView mEndCallBtn;
    private TextView mHideCallBtn;

    /**
     * Display name of the source phone, used only when the source is reported invalid.
     */
    private String mCTDSourceName;
    private String mCTDSourceNumber;
    private String mCTDTargetNumber;
    /**
     * Target display text from the Intent; may be null, in which case onCreate falls back to a
     * formatted number.
     */
    private String mCTDTargetString;
    /**
     * Name shown for the target and used for the initials badge; either the supplied target text
     * or a name built from the target number.
     */
    private String mTargetNameText;
    /**
     * True until the call has been attempted; it is saved in the instance state so a recreated
     * activity does not place the call a second time.
     */
    private boolean mCallRequired;
    /**
     * Set once any real status has been seen, either from a broadcast or from an existing call;
     * the seven-second timer injects a failure only while this is still false.
     */
    private boolean mReceivedUpdateFromService;
    /**
     * Runs mFinishRunnable on the UI thread after the fade-out delay; onDestroy removes it.
     */
    private Handler mHandler;
    private Timer mUpdateTimer;
    /**
     * Set by fadeOutActivity; once true, the end button no longer asks the service to end the
     * call.
     */
    private boolean mFading;
    private NumberContactImageLoader mContactImageLoader;

    /**
     * Returned by makeCTDCall and null until the service connects and the call is attempted; the
     * end button finishes at once while it is null.
     */
    private CTDCallData mCTDCallData;

    /**
     * The isFinishing check stops a second finish if the user already hid or ended the screen, or
     * if fadeOutActivity posted this more than once.
     */
    private final Runnable mFinishRunnable = () -> {
        sLog.d("finish after timer");
        if (!isFinishing()) {
            sLog.d("finish CTDCallStatusActivity");

            finish();
        }
    };

    /**
     * Non-null only while registered; both fadeOutActivity and freeResources unregister it and set
     * it to null, so it is unregistered once.
     */
    private AccessionLocalBroadcastReceiver mCTDStatusChangedReceiver;

    // This may be null if our service connection is down
    CTDCallInterface mCTDCallInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OrientationUtils.maybeForcePortrait(this);

        // On recreation the saved flag wins, with true as the default, so a call not yet placed
        // before recreation is still placed.
        if (savedInstanceState != null) {
            // Retrieve state from bundle in the case of re-creation
            mCallRequired = savedInstanceState.getBoolean("call required", true);
        } else {
            // If we're being first created, then we should be making a call
            mCallRequired = true;
        }

        mToaster = new ToastDisplayer(this);

        // We'll use a Handler for a timer to fade-out this activity
        mHandler = new Handler();

        // Pickup CTD call parameters from the Intent that launched this activity
        Bundle bundle = getIntent().getExtras();
        mCTDSourceNumber = bundle.getString("com.cysadex.cp.Gamma.CTDSourceNumber");
        mCTDSourceName = bundle.getString("com.cysadex.cp.Gamma.CTDSourceName");
        mCTDTargetNumber = bundle.getString("com.cysadex.cp.Gamma.CTDTargetNumber");
        mCTDTargetString = bundle.getString("com.cysadex.cp.Gamma.CTDTargetString");
        // Assigns the inherited mailbox id; updateStatus drops any status whose account does not
        // match it.
        mailboxId = bundle.getLong("com.cysadex.cp.Gamma.MailboxId");
        mTargetNameText = mCTDTargetString;

        // Setup our tool for loading/setting corresponding contact image
        mContactImageLoader = new NumberContactImageLoader(this, new Handler(), AbstractContactImageLoader.ImageSize.LARGE);

        // Without supplied target text the name is derived from the target number, so the name
        // view and initials always have something to show.
        if (mTargetNameText == null) {
            sLog.d("no provided contact name");
            mTargetNameText = KoinJavaComponent.get(ContactNumberUtils.class).formatNumberAsPossibleName(mCTDTargetNumber);
        }

        // Initialize activity UI, obtaining references for later manipulation
        setContentView(R.layout.ctd_call_status_activity);

        mStatusView = findViewById(R.id.ctd_status);
        mNameView = findViewById(R.id.ctd_name);
        mCTDImage = findViewById(R.id.ctd_image);
        mContactImage = findViewById(R.id.ctd_contact_picture);
        mCtdLogo = findViewById(R.id.ctd_logo);
        mEndCallBtn = findViewById(R.id.ctd_end_button);
        mHideCallBtn = findViewById(R.id.ctd_hide_button);
        mContactInitials = findViewById(R.id.ctd_contact_initials);
        mContactInitials.setText(Utils.initialsFromName(mTargetNameText));

        // Starts on the "calling you" text before any status arrives, the same text the
        // CALLING_SOURCE status shows.
        setStatusViewText(getString(R.string.ctd_calling_you));
        mNameView.setText(getString(R.string.ctd_calling_source,
                getString(R.string.BRAND_NAME)));

        // Define CTD call end-call button response
        mEndCallBtn.setOnClickListener(view -> {
            sLog.user("End CTD call");

            // After a fade-out has begun the call is already over, so only the finish check below
            // applies.
            if (!mFading) {
                sLog.d("call not already ended");

                if (mCTDCallInterface != null) {
                    sLog.d("have CTDCall interface - end call");
                    mCTDCallInterface.endCTDCall(mailboxId);
                }
                // Disabled even when the service interface is null, so the user cannot keep
                // pressing while waiting.
                mEndCallBtn.setEnabled(false);
            }

            // With a live call the screen stays open so the ending status from the service can be
            // shown and the fade-out can close it; without call data or a live call nothing will
            // arrive, so it finishes now.
            if (mCTDCallData == null || !mCTDCallData.inProgress()){
                finish();
            }

        });

        // Define CTD call hide button response
        mHideCallBtn.setOnClickListener(view -> {
            // Only closes the screen; it does not end the call.
            sLog.user("Hide CTD call");

            // User has chosen to hide the UI
            finish();
        });

        // Create timer to check the status once after a delay
        TimerTask updateTask = new TimerTask() {
            // Runs on the Timer's own thread, so the UI work is handed to the main thread through
            // runOnUiThread.
            @Override
            public void run() {
                sLog.d("update status after timer");
                runOnUiThread(() -> {
                    sLog.d("ensure status updated");

                    // If seven seconds pass with no status, the call is shown as failed, which
                    // fades the screen out, and the service is asked to cancel it.
                    if (!mReceivedUpdateFromService) {
                        sLog.i("update status to call failed");

                        // Make fake status update (call failed) to force failure
                        updateStatus(mailboxId, Constants.EXTRA_CTD_STATUS_CALL_FAILED);

                        // Terminate call
                        if (mCTDCallInterface != null) {
                            sLog.d("have CTDCall interface - cancel call");
                            mCTDCallInterface.cancelCTDCall(mailboxId);
                        }
                    }

                });
            }
        };

        // One-shot background timer; onDestroy cancels it so the task cannot touch views of a
        // destroyed activity.
        mUpdateTimer = new Timer("updateStatusTimer");

        // Check after seven seconds whether any status update has arrived.
        mUpdateTimer.schedule(updateTask, 7000);

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Stores mCallRequired under the same key onCreate reads back on recreation.
        super.onSaveInstanceState(savedInstanceState);

        // Record whether this activity still needs to make the call
        savedInstanceState.putBoolean("call required", mCallRequired);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        super.onServiceConnected(name, binder);
        // Stays valid until freeResources clears it on disconnect or destroy; the button and timer
        // handlers check it for null.
        mCTDCallInterface = ((LocalBinderInterface) binder).getCTDCallInterface();

        Network network = Network.getInstance(this);

        if (mCallRequired) {
            // Cleared before the attempt, so a later reconnection of the service does not place
            // the call again, even if the attempt fails.
            mCallRequired = false;

            // Without a network no call is attempted, and SERVICE_UNAVAILABLE is shown, which
            // fades the screen out.
            if (network.isConnected()) {
                sLog.d("network connected");

                String newSource = mCTDSourceNumber;
                sLog.d("updated source number: ", newSource);

                String newTarget = mCTDTargetNumber;
                sLog.d("updated target number: ", newTarget);

                // Attempt CTD call
                mCTDCallData = mCTDCallInterface.makeCTDCall(mailboxId,
                        newSource,
                        newTarget);

                // Call data that already reports in progress is treated as an existing call: its
                // current status is shown, the flag stops the timer from forcing a failure, and a
                // warning toast is shown. inProgress and getStatus are read under the object's
                // monitor.
                if (mCTDCallData != null){
                    synchronized (mCTDCallData){
                        if (mCTDCallData.inProgress()) {
                            sLog.d("call already in progress");
                            mReceivedUpdateFromService = true;
                            updateStatus(mailboxId, mCTDCallData.getStatus());
                            mToaster.showToast(R.string.ctd_existing_call_warning, 0, 200, Toast.LENGTH_LONG);
                        }
                    }
                }

            } else {
                sLog.d("can't make call as no network");
                updateStatus(mailboxId, Constants.EXTRA_CTD_STATUS_SERVICE_UNAVAILABLE);
            }
        }

        // Registered on every connection, whether or not a call was placed here, so a recreated
        // screen still follows the call's status.
        mCTDStatusChangedReceiver = new AccessionLocalBroadcastReceiver("com.cysadex.cp.Gamma.CTD_STATUS_CHANGED") {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Missing extras read as 0; an account of 0 is then ignored by updateStatus unless
                // the mailbox id is also 0.
                int status = intent.getIntExtra("ctdstatus", 0);
                long account = intent.getLongExtra("ctdaccount", 0);
                sLog.d("CTD status for account ", account,
                        " is now ", status);

                mReceivedUpdateFromService = true;
                updateStatus(account, status);
            }
        };

        mCTDStatusChangedReceiver.register(this);
    }

    /**
     * Behaves exactly like the back key.
     */
    public void onCloseButtonPressed(View v) {
        onBackPressed();
    }


    /**
     * Updates whose account differs from this screen's mailbox id are ignored, so several
     * mailboxes can share the broadcast.
     */
    private void updateStatus(long account, int status) {
        sLog.d("status update received: ", status, " for account: ", mailboxId);

        String analyticsMessage = null;

        if (account == mailboxId) {
            sLog.d("update is for this account");

            mContactImage.setTag(null);

            // Source-side states show the CTD image and logo and hide the contact; target-side
            // states show the contact picture, initials and target name. Only CALLING_SOURCE,
            // CALLING_TARGET and CONNECTED leave the screen open; every other case fades it out.
            switch (status) {
                // Also reached without the service, when onServiceConnected finds no network.
                case Constants.EXTRA_CTD_STATUS_SERVICE_UNAVAILABLE:
                    sLog.d("CTD service is unavailable");

                    setStatusViewText(getString(R.string.ctd_no_network));
                    mCTDImage.setVisibility(View.VISIBLE);
                    mCtdLogo.setVisibility(View.VISIBLE);
                    mContactImage.setVisibility(View.INVISIBLE);
                    mContactInitials.setVisibility(View.INVISIBLE);
                    mNameView.setText("");

                    // There is no call, fade out activity
                    fadeOutActivity();

                    analyticsMessage = "Service unavailable";

                    break;

                // Call still in progress, so no fade-out and no analytics event.
                case Constants.EXTRA_CTD_STATUS_CALLING_SOURCE:
                    sLog.d("CTD call is ringing source");

                    setStatusViewText(getString(R.string.ctd_calling_you));
                    mCTDImage.setVisibility(View.VISIBLE);
                    mCtdLogo.setVisibility(View.VISIBLE);
                    mContactImage.setVisibility(View.INVISIBLE);
                    mContactInitials.setVisibility(View.INVISIBLE);

                    break;

                case Constants.EXTRA_CTD_STATUS_SOURCE_NO_ANSWER:
                    sLog.d("CTD call source hasn't answered");

                    setStatusViewText(getString(R.string.ctd_source_no_answer));
                    mCTDImage.setVisibility(View.VISIBLE);
                    mCtdLogo.setVisibility(View.VISIBLE);
                    mContactImage.setVisibility(View.INVISIBLE);
                    mContactInitials.setVisibility(View.INVISIBLE);
                    // There is no call in progress, so fade out activity
                    fadeOutActivity();

                    analyticsMessage = "Source no answer";
                    break;

                case Constants.EXTRA_CTD_STATUS_SOURCE_BUSY:
                    sLog.d("CTD call source phone busy");

                    setStatusViewText(getString(R.string.ctd_source_busy));
                    mCTDImage.setVisibility(View.VISIBLE);
                    mCtdLogo.setVisibility(View.VISIBLE);
                    mContactImage.setVisibility(View.INVISIBLE);
                    mContactInitials.setVisibility(View.INVISIBLE);

                    // There is no call in progress, so fade out activity
                    fadeOutActivity();

                    analyticsMessage = "Source no answer";
                    break;

                // Loads the target's contact picture, since the call has moved on to the far end.
                case Constants.EXTRA_CTD_STATUS_CALLING_TARGET:
                    sLog.d("CTD call is ringing target");

                    setStatusViewText(getString(R.string.ctd_calling_target));
                    mCTDImage.setVisibility(View.INVISIBLE);
                    mCtdLogo.setVisibility(View.INVISIBLE);
                    mContactImageLoader.setContactImage(mCTDTargetNumber, mContactImage);
                    mContactImage.setVisibility(View.VISIBLE);
                    mContactInitials.setVisibility(View.VISIBLE);
                    mNameView.setText(mTargetNameText);

                    break;

                case Constants.EXTRA_CTD_STATUS_TARGET_NO_ANSWER:
                    sLog.d("CTD call target hasn't answered");

                    setStatusViewText(getString(R.string.ctd_target_no_answer));
                    mCTDImage.setVisibility(View.INVISIBLE);
                    mCtdLogo.setVisibility(View.INVISIBLE);
                    mContactImageLoader.setContactImage(mCTDTargetNumber, mContactImage);
                    mContactImage.setVisibility(View.VISIBLE);
                    mContactInitials.setVisibility(View.VISIBLE);
                    mNameView.setText(mTargetNameText);

                    // There is no call in progress, so fade out activity
                    fadeOutActivity();

                    analyticsMessage = "Target no answer";
                    break;

                case Constants.EXTRA_CTD_STATUS_TARGET_BUSY:
                    sLog.d("CTD call target phone is busy");

                    setStatusViewText(getString(R.string.ctd_target_busy));
                    mCTDImage.setVisibility(View.INVISIBLE);
                    mCtdLogo.setVisibility(View.INVISIBLE);
                    mContactImageLoader.setContactImage(mCTDTargetNumber, mContactImage);
                    mContactImage.setVisibility(View.VISIBLE);
                    mContactInitials.setVisibility(View.VISIBLE);
                    mNameView.setText(mTargetNameText);

                    // There is no call in progress, so fade out activity
                    fadeOutActivity();

                    analyticsMessage = "Target no answer";
                    break;

                // The only non-failure outcome with an analytics event, logged as "Success"; the
                // screen stays until an ending status arrives or the user acts.
                case Constants.EXTRA_CTD_STATUS_CONNECTED:
                    sLog.d("CTD call is connected");

                    setStatusViewText(getString(R.string.ctd_call_connected));
                    mContactImageLoader.setContactImage(mCTDTargetNumber, mContactImage);
                    mCtdLogo.setVisibility(View.INVISIBLE);
                    mCTDImage.setVisibility(View.INVISIBLE);
                    mContactImageLoader.setContactImage(mCTDTargetNumber, mContactImage);
                    mContactImage.setVisibility(View.VISIBLE);
                    mContactInitials.setVisibility(View.VISIBLE);
                    mNameView.setText(mTargetNameText);

                    analyticsMessage = "Success";

                    break;

                // Like CALL_ENDED, this fades out but sets no analytics message, so no event is
                // logged.
                case Constants.EXTRA_CTD_STATUS_USER_TERMINATED:
                    sLog.d("CTD call terminated by user");

                    setStatusViewText(getString(R.string.ctd_call_ended));
                    mCTDImage.setVisibility(View.VISIBLE);
                    mCtdLogo.setVisibility(View.VISIBLE);
                    mContactImage.setVisibility(View.INVISIBLE);
                    mContactInitials.setVisibility(View.INVISIBLE);

                    // There is no call in progress, so fade out activity
                    fadeOutActivity();
                    break;

                case Constants.EXTRA_CTD_STATUS_CALL_ENDED:
                    sLog.d("CTD call was ended");

                    setStatusViewText(getString(R.string.ctd_call_ended));
                    mCTDImage.setVisibility(View.VISIBLE);
                    mCtdLogo.setVisibility(View.VISIBLE);
                    mContactImage.setVisibility(View.INVISIBLE);
                    mContactInitials.setVisibility(View.INVISIBLE);

                    // There is no call in progress, so fade out activity
                    fadeOutActivity();
                    break;

                // The error and unknown cases change only the status text and leave the images as
                // they were.
                case Constants.EXTRA_CTD_STATUS_CODING_ERROR:
                    sLog.e("Coding error occurred during CTD call");

                    setStatusViewText(getString(R.string.ctd_unknown_status));

                    // Call has not connected, so fade out activity
                    fadeOutActivity();
                    break;

                case Constants.EXTRA_CTD_STATUS_UNKNOWN:
                    sLog.d("Unknown problem occurred during CTD call");

                    setStatusViewText(getString(R.string.ctd_unknown_status));

                    // Call has not connected, so fade out activity
                    fadeOutActivity();
                    break;

                // Also the status the seven-second timer injects when no update has arrived.
                case Constants.EXTRA_CTD_STATUS_CALL_FAILED:
                    sLog.w("CTD call failed");

                    setStatusViewText(getString(R.string.ctd_unknown_status));

                    // Call has not connected, so fade out activity
                    fadeOutActivity();
                    break;

                // Shown as connected but faded out straight away, with no analytics event.
                case Constants.EXTRA_CTD_STATUS_CALL_AUTONOMOUS:
                    sLog.d("CTD call is autonomous");

                    setStatusViewText(getString(R.string.ctd_call_connected));

                    // Fade out activity straight away
                    fadeOutActivity();
                    break;

                // Uses the source name for both the message and the name view, as the source phone
                // is what failed.
                case Constants.EXTRA_CTD_STATUS_SOURCE_NOT_VALID:
                    sLog.d("CTD call source was invalid");

                    setStatusViewText(getString(R.string.ctd_source_not_valid, mCTDSourceName));
                    mCTDImage.setVisibility(View.VISIBLE);
                    mCtdLogo.setVisibility(View.VISIBLE);
                    mContactImage.setVisibility(View.INVISIBLE);
                    mContactInitials.setVisibility(View.INVISIBLE);
                    mNameView.setText(mCTDSourceName);

                    // There is no call in progress, so fade out activity
                    fadeOutActivity();

                    analyticsMessage = "Invalid source number";
                    break;

                case Constants.EXTRA_CTD_STATUS_TARGET_NOT_VALID:
                    sLog.d("CTD call target was invalid");

                    setStatusViewText(getString(R.string.ctd_target_not_valid));
                    mCTDImage.setVisibility(View.INVISIBLE);
                    mCtdLogo.setVisibility(View.INVISIBLE);
                    mContactImageLoader.setContactImage(mCTDTargetNumber, mContactImage);
                    mContactImage.setVisibility(View.VISIBLE);
                    mContactInitials.setVisibility(View.VISIBLE);
                    mNameView.setText(mTargetNameText);

                    // There is no call in progress, so fade out activity
                    fadeOutActivity();

                    analyticsMessage = "Invalid target number";
                    break;

                // Any code not listed above is logged as an error and handled like an unknown
                // failure.
                default:
                    sLog.e("Unexpected CTD call error: ", status);

                    setStatusViewText(getString(R.string.ctd_unknown_status));

                    // Call has not connected, so fade out activity
                    fadeOutActivity();
                    break;
            }

            // Only outcomes that set a message are reported, so in-progress states, user ends and
            // error states send no event.
            if (analyticsMessage != null) {
                AnalyticsAgent.logEvent("CTD complete", "State", analyticsMessage);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops a pending finish and the failure timer so neither runs after the activity is gone.
        mHandler.removeCallbacks(mFinishRunnable);
        mUpdateTimer.cancel();

        // Free any resources, or unregister to listen for notifications
        mContactImageLoader.onDestroy();
        // Unregisters the receiver here as well, in case the service never reported a disconnect.
        freeResources();
        super.onDestroy();
    }

    /**
     * Safe to call twice: the null check means the receiver is unregistered only once, whether by
     * destroy, disconnect or fade-out.
     */
    private void freeResources() {
        // Clear mCTDCallInterface now we no longer have a service connection
        mCTDCallInterface = null;

        // May already be null if fadeOutActivity unregistered it first.
        if (mCTDStatusChangedReceiver != null) {
            sLog.d("quit listening for status updates");
            mCTDStatusChangedReceiver.unregister(this);
            mCTDStatusChangedReceiver = null;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

        // Free resources and unregister from notifications
        freeResources();
        // Resources are freed before the base class handles the disconnect.
        super.onServiceDisconnected(name);

    }

    /**
     * Define animation of fading out of UI shortly after call has ended
     */
    private void fadeOutActivity() {
        // Stops listening first, so later broadcasts cannot redraw an ended call's screen or start
        // another fade.
        if (mCTDStatusChangedReceiver != null) {
            sLog.d("stop listening for status updates");

            mCTDStatusChangedReceiver.unregister(this);
            mCTDStatusChangedReceiver = null;
        }

        sLog.d("fade out CTDCallStatusActivity");

        // Fade out main UI elements of this activity, then finish after delay
        mFading = true;
        // This int overload uses the 0–255 scale, so 75 leaves the images at about 29% opacity.
        mContactImage.setAlpha(75);
        mCtdLogo.setAlpha(75);
        mNameView.setTextColor(ContextCompat.getColor(this, R.color.ctd_disabled_name_text));
        mEndCallBtn.setEnabled(false);
        mHideCallBtn.setTextColor(ContextCompat.getColor(this, R.color.ctd_disabled_hide_btn));
        // Both buttons are disabled so the user cannot act during the short fade.
        mHideCallBtn.setEnabled(false);

        // Finishes about 1.3 seconds later; with the isFinishing check, repeated fade-outs post
        // harmless extra finishes.
        mHandler.postDelayed(mFinishRunnable, 1337);
    }

    /**
     * Lint's text-concatenation warning is suppressed, as the status text is built with a trailing
     * space.
     */
    @SuppressLint("SetTextI18n")
    private void setStatusViewText(String status) {
        // Append a trailing space to the status
        mStatusView.setText(status + " ");
    }
}
