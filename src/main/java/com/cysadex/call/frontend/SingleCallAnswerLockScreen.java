/*
 * Lock-screen view of one incoming call, where the user drags one track to answer or another to
 * decline. Dragging one track hides the other until the drag completes or is cancelled. Answer and
 * decline both set mCallHandled and stop the ringer before acting. The ringer runs only between
 * onResume and onPause and is also stopped on cancel and destroy.
 */
package com.cysadex.call.frontend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.call.CompletionListener;
import com.cysadex.common.OrientationUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.log.Logger;

public class SingleCallAnswerLockScreen extends AbstractAnswerCallLockScreen
{
    private static final Logger sLog = new Logger(SingleCallAnswerLockScreen.class);

    private DragTrack acceptTrack;
    private DragTrack declineTrack;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When this returns true, the rest of setup is skipped, so the tracks and their listeners
        // stay unset on this pass.
        if (OrientationUtils.maybeForcePortrait(this))
        {
            return;
        }

        // The cast and setListener need R.id.answerTrack to be a DragTrack in the layout from
        // getLayout; a missing view makes setListener fail with a null reference.
        acceptTrack = (DragTrack) findViewById(R.id.answerTrack);
        acceptTrack.setListener(new CompletionListener()
        {
            @Override
            public void onCompletion()
            {
                sLog.user("Accepted incoming call with ID ", mCallId);
                AnalyticsAgent.logEvent("Inc call accepted");

                // Stop the ringer and disable the call results.
                mCallHandled = true;
                stopRinger(true);

                // Answer the call.
                if ((mCall == null) || !mCall.answer())
                {
                    sLog.i("Incoming call could not be answered");
                }
                // The activity finishes whether or not answer() succeeds, since the ringer is
                // already stopped and the call is marked handled.
                if (!isFinishing())
                {
                    finish();
                }
            }

            @Override
            public void onStart()
            {
                // Only one track is visible while a drag is in progress; onCancel below restores
                // the other one.
                declineTrack.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onCancel()
            {
                declineTrack.setVisibility(View.VISIBLE);
            }
        });

        declineTrack = (DragTrack) findViewById(R.id.declineTrack);
        declineTrack.setListener(new CompletionListener()
        {
            @Override
            public void onCompletion()
            {
                sLog.user("Declined incoming call with ID ", mCallId);
                // Passing false logs a plain decline rather than a reject-with-message.
                declineCall(false);
            }

            @Override
            public void onStart()
            {
                acceptTrack.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onCancel()
            {
                acceptTrack.setVisibility(View.VISIBLE);
            }
        });

        maybeShowRejectWithMessageButton(R.id.rejectWithMessageButton);
    }

    @Override
    void declineCall(boolean withSMS)
    {
        // withSMS only selects which analytics event is logged; the reject steps below are the
        // same either way.
        AnalyticsAgent.logEvent(withSMS ? "Inc call rejected with message" : "Inc call declined");

        // Stop the ringer and disable the call completion.
        mCallHandled = true;
        stopRinger(true);

        // Reject the call.
        mContext.startService(new Intent(mContext, AccessionService.class)
                .setAction("com.cysadex.cp.Gamma.call.action.REJECT")
                .putExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", mCallId));
        // Alongside the service request, a local broadcast says no calls are in progress, with the
        // Rejecting flag set to true.
        Intent rejectingIntent = new Intent("com.cysadex.cp.Gamma.pjsip.NoCallsInProgress")
                .putExtra("com.cysadex.cp.Gamma.pjsip.Rejecting", true);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(rejectingIntent);
        // The isFinishing check keeps finish from being called a second time if the activity is
        // already closing.
        if (!isFinishing())
        {
            finish();
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The ringer starts on every resume and is stopped in onPause, so it sounds only while
        // this screen is in the foreground.
        startRinger();
    }

    @Override
    protected void onPause()
    {
        stopRinger(true);
        super.onPause();
    }

    @Override
    protected void onCancelled()
    {
        sLog.i("onCancelled");
        // The ringer is stopped on each exit path (pause, cancel, destroy) as well as on answer
        // and decline.
        stopRinger(true);
        super.onCancelled();
    }

    @Override
    protected void onDestroy()
    {
        stopRinger(true);
        super.onDestroy();
    }

    @Override
    protected int getLayout()
    {
        // This layout must supply answerTrack, declineTrack and rejectWithMessageButton for
        // onCreate to wire them.
        return R.layout.single_call_answer_lock_screen;
    }
}
