/*
 * Listens for local call-state broadcasts and forwards the call's state, duration and id to a
 * VoipCallStatusTracker given at construction.
 */
package com.cysadex.call.frontend;

import android.content.Context;
import android.content.Intent;

import com.cysadex.call.VoipCallStatusTracker;
import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.common.Constants;
import com.cysadex.log.Logger;

/**
 * Receiver used to detect VoIP call status changes
 */
public class VoipCallStatusChangeReceiver extends AccessionLocalBroadcastReceiver
{
    private final VoipCallStatusTracker mVoipTracker;

    private static final Logger sLog = new Logger(VoipCallStatusChangeReceiver.class);

    public VoipCallStatusChangeReceiver(VoipCallStatusTracker voipTracker)
    {
        super("com.cysadex.cp.Gamma.pjsip.action.CALL_STATE");
        mVoipTracker = voipTracker;
    }

    @Override
    public void onReceive(Context aContext, Intent aIntent)
    {
        sLog.d("VoipCallStatusReceiver.onReceive");

        // Intents whose action differs from this receiver's action are ignored.
        if (!action.equals(aIntent.getAction()))
        {
            // Unexpected intent type.
            return;
        }

        sLog.d("Received broadcast that call state has changed");
        // Missing extras fall back to defaults: the state counts as disconnected, and the duration
        // and id as 0.
        int callStatus = aIntent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_STATE", Constants.CALL_STATE_DISCONNECTED);
        int callDuration = aIntent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_DURATION", 0);
        int callId = aIntent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", 0);
        mVoipTracker.onVoipCallStatusChanged(callStatus, callDuration, callId);
    }
}
