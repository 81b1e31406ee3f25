package com.cysadex.call.frontend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.OrientationUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.log.Logger;
import com.cysadex.util.frontend.CustomProximityInterface;
import com.cysadex.util.frontend.ProximitySensorHelper;

/**
 * Activity that displays a screen in which the user can elect to answer a waiting call and
 * hold or end the current one, or reject the waiting call.
 */
public class CallWaitingAnswerLockScreen extends AbstractAnswerCallLockScreen implements
                                                  CustomProximityInterface
{
    private static final Logger sLog = new Logger(CallWaitingAnswerLockScreen.class);

    protected ProximitySensorHelper mProximityHelper;

    /**
     * Initialise the callWaiting lock screen.
     */
    @Override
    protected void onCreate(Bundle pSavedInstanceState)
    {
        super.onCreate(pSavedInstanceState);
        // If the activity is being restarted to force portrait, setup stops here and
        // mProximityHelper stays null. For this reason every later use of it checks for null
        // first.
        if (OrientationUtils.maybeForcePortrait(this))
        {
            return;
        }

        // Lock and respect proximity sensor.
        mProximityHelper = new ProximitySensorHelper(this, this);
        // The keep-screen-on flag is added only when the helper reports a custom proximity lock.
        // Otherwise the window keeps its default behaviour.
        if (mProximityHelper.usingCustomProximityLock())
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        maybeShowRejectWithMessageButton(R.id.cw_reject_with_message);
    }

    @Override
    protected int getLayout()
    {
        return R.layout.call_waiting_answer_lock_screen;
    }

    /*
     * Make sure we update the layout if necessary for each new call.
     */
    @Override
    protected void onNewIntent(Intent pIntent)
    {
        super.onNewIntent(pIntent);
        /*
         * Determine if there is another call for which we're currently
         * playing a local ringback tone.
         */
        boolean ringbackCall =
                pIntent.getBooleanExtra("com.cysadex.cp.Gamma.pjsip.OUTGOING_UNANSWERED", false);
        sLog.i("Is there another call for which we're currently playing ringback? ", ringbackCall);

        /* If we're ringing on another call, we cannot "hold and answer" this call. */
        int newVisibility = ringbackCall ? View.GONE : View.VISIBLE;
        View holdButton = findViewById (R.id.cw_hold_and_answer_button);
        holdButton.setVisibility(newVisibility);
    }

    @Override
    protected void onStart()
    {
        // Grab lock ownership on the proximity sensor
        if (mProximityHelper != null)
        {
            // This pairs with the release in onStop. The lock is taken again on every start
            // because onStop may have given it up.
            mProximityHelper.acquireProximityLock();
        }
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        /*
         * If we still think the ScreenLock is on, then remove our lock on the proximity sensor.
         * If the ScreenLock is already off, then we've been stopped by the proximity sensor,
         * and we should still be holding proximity lock, for other activities to benefit from it.
         */
        if (mProximityHelper != null &&
            ((PowerManager)getSystemService(Context.POWER_SERVICE)).isScreenOn())
        {
            mProximityHelper.releaseProximityLock();
        }

        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        if (mProximityHelper != null)
        {
            mProximityHelper.destroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        if (mProximityHelper != null && mProximityHelper.isCustomProximityLockActive())
        {
            /*
             * While the proximity sensor is covered, prevent accidental button presses from the
             * user's cheek / ear. In other words, while custom proximity lock is active, we wish
             * to consume all touch events.
             */
            return true;
        }

        // When custom proximity lock not active, treat touch events as normal
        return super.dispatchTouchEvent(event);
    }

    @SuppressWarnings("unused")
    public void onCallWaitingButtonClick(View pView)
    {
        boolean isButtonClicked = true;
        boolean switchCall = false;
        boolean dropAllOthers = false;
        String analyticsAction = "";

        // Only the hold and end buttons switch calls. The DROP_OTHERS extra is what tells them
        // apart.
        switch (pView.getId())
        {
        case R.id.cw_ignore:
            sLog.user("Reject waiting call and return to current call");
            mContext.startService(new Intent(this, AccessionService.class)
                                  .setAction("com.cysadex.cp.Gamma.call.action.REJECT")
                                  .putExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", mCallId));
            analyticsAction = "Waiting rejected";
            break;
        case R.id.cw_hold_and_answer_button:
            sLog.user("Answer waiting call and hold current call");
            switchCall = true;
            analyticsAction = "Waiting answered, existing held";
            break;
        case R.id.cw_end_call_and_answer_button:
            sLog.user("Answer waiting call and end current call");
            switchCall = true;
            dropAllOthers = true;
            analyticsAction = "Waiting answered, existing dropped";
            break;
        // Any other view logs no analytics and starts no service, but the screen is still finished
        // below.
        default:
            isButtonClicked = false;
            break;
        }

        if (isButtonClicked)
        {
            AnalyticsAgent.logEvent("Call waiting",
                                    "Action",
                                    analyticsAction);
        }

        if (switchCall)
        {
            sLog.i("Switch to new incoming call with ID ", mCallId);
            startService(new Intent(this, AccessionService.class)
                         .setAction("com.cysadex.cp.Gamma.call.action.SWITCH_CALL")
                         .putExtra("com.cysadex.cp.Gamma.call.DROP_OTHERS", dropAllOthers)
                         .putExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", mCallId));
        }

        // Every path, including the default case, closes this screen.
        finish();

        if (switchCall)
        {
            // The next screen fades in with no exit animation. This is set just after finish()
            // so that it applies to this transition.
            overridePendingTransition(android.R.anim.fade_in, 0);
        }
    }

    @Override
    public void respectCustomProximityLock(boolean pCustomProximityLockActive)
    {
        /*
         * Change the background, depending on whether custom proximity lock is in effect or not.
         */
        int backgroundId = (pCustomProximityLockActive
                ? R.drawable.call_pull_screen_bkg
                : R.drawable.phone_screen_bkg);
        findViewById(R.id.call_waiting_screen).setBackgroundResource(backgroundId);
    }

    @Override
    void declineCall(boolean shouldConfirm)
    {
        // This uses the same REJECT action as the ignore button but logs a separate analytics
        // label, so the two kinds of rejection can be told apart.
        mContext.startService(new Intent(this, AccessionService.class)
                              .setAction("com.cysadex.cp.Gamma.call.action.REJECT")
                              .putExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", mCallId));
        AnalyticsAgent.logEvent("Call waiting",
                                "Action",
                                "Waiting rejected with message");
    }
}
