package com.cysadex.calljump.frontend;

import android.content.ComponentName;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.calljump.CallJumpCallback;
import com.cysadex.calljump.CallStatus;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.OrientationUtils;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.contacts.ContactLookup;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.CurrentCallsInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.network.Network;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashSet;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.koin.java.KoinJavaComponent;

/**
 * A full Activity that allows the user to pull a call.
 */
public class CallPullActivity extends LoggedInActivity implements Observer
{
    private static final Logger sLog = new Logger(CallPullActivity.class);

    // The errors displayed to the user on these failures can be retried after
    // displaying the call pull UI to the user again
    private static final Set<CallJumpCallback.CallJumpStatus> RETRYABLE_ERRORS = new HashSet<>();

    private ContactLookup mContactLookup;
    private ContactLookup mOtherContactLookup;
    private TextView mDescription;
    private TextView mRemoteNameTextView;
    private CircleImageView mContactPicture;
    private ImageView mPullCallButton;
    private ImageView mPullCallIcon;
    private ProgressBar mProgressBar;
    private CallPullStatusTracker mCallPullStatusTracker;
    private CurrentCallsInterface mCurrentCallsInterface;
    private Handler mHandler;

    private CallStatus mCallToJump;
    private boolean mCallPullSucceeded;
    private ToastDisplayer mToastDisplayer;
    private CallPullInfo mCallPullInfo;

    static
    {
        RETRYABLE_ERRORS.add(CallJumpCallback.CallJumpStatus.NO_RESPONSE);
        RETRYABLE_ERRORS.add(CallJumpCallback.CallJumpStatus.FEATURE_ALREADY_SET);
        RETRYABLE_ERRORS.add(CallJumpCallback.CallJumpStatus.SERVICE_NOT_SUPPORTED);
    }

    // Runnable to close this activity after a short delay.
    private final Runnable mFinishRunnable = () -> {
        sLog.d("finish after timer");
        // Guards against a second finish when onStop, the close button or an earlier timer already
        // finished the activity.
        if (!(isFinishing()))
        {
            sLog.d("finish CallPullActivity");
            finish();
        }
    };

    private final Runnable mTimeoutRunnable = () -> {
        sLog.i("Call pull timed out - probably due to unreported server error");
        mDescription.setText(R.string.call_pull_failed_error);
        mProgressBar.setVisibility(View.GONE);
        fadeOutActivity();
    };

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        AnalyticsAgent.logEvent("Jump opened pull screen");

        // Force portrait mode on phones, but not tablets
        OrientationUtils.maybeForcePortrait(this);

        // Create the CallPullStatusTracker, so that it can monitor the current state
        mCallPullStatusTracker = new CallPullStatusTracker(this);

        // Register as an observer, responsible for unregistering
        mCallPullStatusTracker.addObserver(this);

        mToastDisplayer = new ToastDisplayer(this);

        mHandler = new Handler();
        // The intent must carry this extra, because mCallToJump is dereferenced below without a
        // null check.
        mCallToJump = getIntent().getParcelableExtra("com.cysadex.cp.Gamma.CallStatus");
        setContentView(R.layout.call_pull_screen);
        mPullCallButton = findViewById(R.id.pull_button);
        // Stays disabled until onServiceConnected sets mCurrentCallsInterface, which pullCall
        // uses.
        mPullCallButton.setEnabled(false);

        // We disable the button until we've bound the engine. We show a spinning
        // progress bar on the icon until the engine's bound. Once we have, we make the
        // progress bar disappear and enable the button.
        mPullCallIcon = findViewById(R.id.pull_icon);

        mDescription = findViewById(R.id.description);
        mRemoteNameTextView = findViewById(R.id.contact_name);
        mContactPicture = findViewById(R.id.caller_picture);
        mProgressBar = findViewById(R.id.call_pull_progress);
        mProgressBar.getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(this, R.color.INCALL_BUTTON_PRESSED),
                                PorterDuff.Mode.SRC_IN);
        String contactName = mCallToJump.remoteName;

        // A null or empty remote name falls back to the formatted remote number for both the title
        // and the name view.
        if ((contactName == null) || ((contactName.length() == 0)))
        {
            sLog.d("no remote name, use number");
            contactName = KoinJavaComponent.<CommPortalPhoneNumberUtil>get(CommPortalPhoneNumberUtil.class).formatNumberToDisplay(mCallToJump.remoteNumber);
        }

        setTitle(getString(R.string.call_pull_call_with, contactName));

        // Set the remote name
        mRemoteNameTextView.setText(contactName);

        // Kick off the initial contact lookups. We always do this, as we may be called without a remote name
        // (eg if the contact we're calling isn't one of our contacts)
        mContactLookup = new ContactLookup(this, actionBarHelper.getActionBarTitleView(), R.string.call_pull_call_with);
        // The first lookup updates the action bar title, and the second updates the name view and
        // picture. Both are cancelled in onDestroy.
        mContactLookup.execute(mCallToJump.remoteNumber, contactName);
        mOtherContactLookup = new ContactLookup(this, mRemoteNameTextView, mContactPicture);
        mOtherContactLookup.execute(mCallToJump.remoteNumber, contactName);
    }

    /**
     * Only a successful pull closes the screen when it leaves view. Otherwise the screen survives
     * being backgrounded.
     */
    @Override
    protected void onStop()
    {
        // If the call pull succeeded, close this activity once it is no longer visible
        if ((mCallPullSucceeded) && !(isFinishing()))
        {
            sLog.d("not yet finishing");
            finish();
        }
        super.onStop();
    }

    @Override
    protected void onPause()
    {
        // Pause status tracking while we're in the background
        if (mCallPullStatusTracker != null)
        {
            mCallPullStatusTracker.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        if (mCallPullStatusTracker != null)
        {
            // Resume status tracking while we're in the foreground
            mCallPullStatusTracker.onResume();
        }

        super.onResume();
    }

    @Override
    protected void onDestroy()
    {
        if (mCallPullStatusTracker != null)
        {
            // The observer must be removed before onDestroy, because the tracker only tears down
            // its receivers and service binding once it has no observers left.
            mCallPullStatusTracker.deleteObserver(this);
            mCallPullStatusTracker.onDestroy();
        }
        // Without this, a pending finish or timeout would run against a destroyed activity.
        mHandler.removeCallbacks(mFinishRunnable);
        mHandler.removeCallbacks(mTimeoutRunnable);
        mContactLookup.cancel(true);
        mOtherContactLookup.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder binder)
    {
        super.onServiceConnected(className, binder);
        // The binder is assumed to implement LocalBinderInterface. Any other binder throws
        // ClassCastException here.
        mCurrentCallsInterface = ((LocalBinderInterface)binder).getCurrentCallsInterface();

        // We're ready to pull the call, set the description to the instruction,
        // enable the button, and remove the progress bar (which has only been
        // present until now).
        mPullCallButton.setEnabled(true);
        mDescription.setText(R.string.call_jump_instruction);
        mProgressBar.setVisibility(View.GONE);
    }

    public void onCallJumpClicked(View v)
    {
        sLog.user("onCallJumpClicked");

        // Disable the pull button, so we can't press it multiple times
        mPullCallButton.setEnabled(false);

        // Set the description to waiting whilst communicating with the server,
        // so the user has something to look at
        mDescription.setText(R.string.call_status_pulling_call);

        AnalyticsAgent.logEvent("Jump pulled call");

        // Show the progress bar instead of the icon
        mProgressBar.setVisibility(View.VISIBLE);
        mPullCallIcon.setVisibility(View.GONE);
        // Fires after 10000 ms (10 s) unless a retryable failure or onDestroy removes it. It is
        // also left pending when the network check below fails.
        mHandler.postDelayed(mTimeoutRunnable, 10000);

        if (!(Network.getInstance(this).isConnected()))
        {
            sLog.i("network is not connected");
            mToastDisplayer.showToast(R.string.call_jump_network_error, Toast.LENGTH_LONG);
            fadeOutActivity();
            return;
        }
        sLog.d("network is connected");
        pullCall();
    }

    private void pullCall()
    {
        sLog.d("pullCall");

        // This Handler is created on the main thread, so the result callbacks can touch views
        // directly.
        CallJumpResultReceiver callJumpResultReceiver = new CallJumpResultReceiver(new Handler(),
                                                                                   mToastDisplayer,
                                                                                   CallJumpResultReceiver.CALL_PULL_RESULT_TOASTS)
        {
            @Override
            public void onSuccess()
            {
                sLog.d("Call jump success, setting mFinishOnStop.");
                // Once this is set, updateUI no longer fades out when the call stops being
                // pullable, and onStop finishes the screen when it is hidden.
                mCallPullSucceeded = true;
                mDescription.setText(R.string.call_status_pulling_call);
            }

            @Override
            public void onFailure(CallJumpCallback.CallJumpStatus status)
            {
                sLog.d("update the UI given the failure type");

                // Retryable statuses cancel the timeout and restore the button and icon so the
                // user can press again.
                if (RETRYABLE_ERRORS.contains(status))
                {
                    // These errors are retryable, so reset the display state ready for
                    // the user to attempt the call jump again.
                    sLog.d("reset the UI for another go");
                    mHandler.removeCallbacks(mTimeoutRunnable);
                    mDescription.setText(R.string.call_status_active_call);
                    mPullCallButton.setEnabled(true);
                    mProgressBar.setVisibility(View.GONE);
                    mPullCallIcon.setVisibility(View.VISIBLE);
                }
                else
                {
                    // Otherwise there's no point in us trying again. The errors will have already
                    // been reported to the user by the call jump result receiver, so just tidy up.
                    sLog.d("no sense in trying again with this failure");
                    fadeOutActivity();
                }
            }
        };

        String mailboxNumber = accountInterface.getMailboxData(mailboxId).getAsString("number");
        mCurrentCallsInterface.callJump(mailboxId, mailboxNumber, true, mCallToJump.callId, callJumpResultReceiver);
    }

    protected void updateUI()
    {
        // Keep the spinning icon and "waiting" message, if we have done a pull and are
        // waiting to see the results of that.
        sLog.d("updateUI");
        // A successful pull makes the call active on this device, which the tracker reports as
        // nothing to pull. The check is skipped then, so the waiting state stays.
        if ((!mCallPullSucceeded) && (!mCallPullStatusTracker.isCallPullCurrentlyAvailable(mCallPullInfo)))
        {
            // Nothing is available to pull, so tell the user why.
            int id;

            // If still registered, a missing pullable call means the call ended. Otherwise the
            // lost registration is given as the reason.
            if (mCallPullStatusTracker.isRegistered())
            {
                sLog.i("Can't pull call as it has ended");
                id = R.string.call_status_call_ended;
            }
            else
            {
                sLog.i("Can't pull call because client is no longer registered");
                id = R.string.call_status_not_registered;
            }

            mDescription.setText(id);
            fadeOutActivity();
        }
    }

    /**
     * Greys out the screen and finishes it 1000 ms later. Several paths can call this, and each
     * posts another finish, so mFinishRunnable checks isFinishing first.
     */
    private void fadeOutActivity()
    {
        sLog.d("fadeOutActivity");

        // Disable the button, hide the spinner and change all the text that's still there to disabled
        mPullCallButton.setEnabled(false);
        mProgressBar.setBackgroundColor(ContextCompat.getColor(this, R.color.ctd_disabled_name_text));
        mRemoteNameTextView.setTextColor(ContextCompat.getColor(this, R.color.ctd_disabled_name_text));
        mDescription.setTextColor(ContextCompat.getColor(this, R.color.ctd_disabled_name_text));
        mProgressBar.setVisibility(View.GONE);

        // Now close the activity after 1 s
        mHandler.postDelayed(mFinishRunnable, 1000);
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
        mCurrentCallsInterface = null;
        super.onServiceDisconnected(className);
    }

    @Override
    public void update(Observable o, Object info)
    {
        if (info instanceof CallPullInfo)
        {
            // The tracker may notify off the main thread, so the info is stored and the views are
            // updated only inside runOnUiThread.
            runOnUiThread(() -> {
                mCallPullInfo = (CallPullInfo) info;
                sLog.i("Received updated CallPullInfo with number of connected calls ",
                       mCallPullInfo.getNumConnectedCalls());
                updateUI();
            });
        } else
        {
            sLog.w("Unexpected update received");
        }
    }

    public void onCloseButtonPressed(View view)
    {
        finish();
        // Applied after finish to replace the default closing animation.
        overridePendingTransition(us.zoom.androidlib.R.anim.zm_fade_in, us.zoom.androidlib.R.anim.zm_slide_out_bottom);
    }
}
