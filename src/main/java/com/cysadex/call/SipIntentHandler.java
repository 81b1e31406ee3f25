/*
 * Routes each intent to the SipManager method that matches its action, creating the manager on
 * demand. A manager is created only for a LOGGED_IN intent or when a username is already stored;
 * without a manager the intent is logged and dropped. Actions that match no branch are ignored
 * without a log. Two pairs of actions share a handler: user-present with KICK_REGISTER, and the
 * default SMS app change with the SMS capability toggle.
 */
package com.cysadex.call;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.Telephony;

import androidx.annotation.NonNull;

import com.cysadex.common.IntentHandler;
import com.cysadex.engine.EngineContext;
import com.cysadex.log.Logger;

/**
 * SipIntentHandler carries out the SIP operations corresponding to each supported
 * intent.
 */
@SuppressLint("HandlerLeak")
public final class SipIntentHandler extends IntentHandler
{
    private static final Logger sLog = new Logger(SipIntentHandler.class);

    /**
     * Create a SipIntentHandler for a given engine context, handling intents
     * on the SIP looper.
     *
     * @param context the engine context
     */
    public SipIntentHandler(EngineContext context)
    {
        super(context.getSipLooper(), context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(@NonNull Intent msg, int startId)
    {
        // Every comparison below is written as constant.equals(action), so a null action matches
        // no branch and is ignored.
        String action = msg.getAction();

        sLog.i("Intent with action ", action);
        SipManager sipManager = context.getSipManager();

        // Get a SIP manager if required
        if (sipManager == null)
        {
            sLog.i("onHandleIntent: when no SipManager: ", msg);

            // LOGGED_IN may create the manager before any username is stored, because that intent
            // is what hands the login to it. Any other action, such as REGISTER with no stored
            // username, reaches the null check below and is dropped.
            if ("com.cysadex.cp.Gamma.call.action.LOGGED_IN".equals(action) ||
                context.getSipStore().getCPUsername() != null)
            {
                sLog.i("Create a new SipManager");
                sipManager = context.createSipManager();
            }
        }

        // Also reached if createSipManager returned null.
        if (sipManager == null)
        {
            sLog.w("Throw away intent with action ", action, " since no SipManager");
            return;
        }

        if ("com.cysadex.cp.Gamma.call.action.CALL".equals(action))
        {
            sipManager.makeCall(msg);
        }
        else if ("com.cysadex.cp.Gamma.call.action.LOGGED_IN".equals(action))
        {
            sipManager.onCommPortalLogin(msg);
        }
        else if ("com.cysadex.cp.Gamma.call.action.GET_PPS_CONFIG".equals(action))
        {
            sLog.i("Intent to get PPS config");
            sipManager.onGetPPSConfig();
        }
        else if ("com.cysadex.cp.Gamma.call.action.REGISTER".equals(action))
        {
            sLog.i("Intent to Register");
            // RegistrationTimer sets this extra to name the path that fired: "Immediate retry",
            // "Alarm Manager Callback" or "Delayed Start Command". The alarm and the backup
            // command are scheduled 500 ms apart, so this log line tells them apart.
            String debug = msg.getStringExtra("registration_log");
            if (debug != null)
            {
                sLog.i("Register due to: ", debug);
            }
            sipManager.onRegisterRequest(0);
        }
        else if ("com.cysadex.cp.Gamma.call.action.UNREGISTER".equals(action))
        {
            // False keeps the PPS data; the next branch passes true to clear it as well.
            sipManager.onUnregisterRequest(false);
        }
        else if ("com.cysadex.cp.Gamma.call.action.UNREGISTER_AND_CLEAR_PPS_DATA".equals(action))
        {
            sipManager.onUnregisterRequest(true);
        }
        else if ("com.cysadex.cp.Gamma.pjsip.action.INCOMING_CALL".equals(action))
        {
            sipManager.onIncomingCall(msg);
        }
        else if ("com.cysadex.cp.Gamma.pjsip.action.REG_STATE".equals(action))
        {
            sipManager.onRegState(msg);
        }
        else if ("com.cysadex.cp.Gamma.pjsip.action.CALL_STATE".equals(action))
        {
            sipManager.onCallState(msg);
        }
        else if ("com.cysadex.cp.Gamma.pjsip.action.MEDIA_STATE".equals(action))
        {
            sipManager.onMediaState(msg);
        }
        else if ("com.cysadex.cp.Gamma.pjsip.action.TRANS_FAIL".equals(action))
        {
            // A transport failure carries no data, so the intent is not passed on.
            sipManager.onTransportFailed();
        }
        else if ("com.cysadex.cp.Gamma.pjsip.action.TRANS_CONNECTED".equals(action))
        {
            sipManager.onTransportConnected(msg);
        }
        else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
        {
            sipManager.onConnectivityChange(msg);
        }
        else if ("com.cysadex.cp.Gamma.AccRemoved".equals(action))
        {
            sipManager.onAccountRemoved(msg);
        }
        else if ("com.cysadex.cp.Gamma.call.action.ANSWER_CALL".equals(action))
        {
            // Notification clicks are logged before the manager acts, here and for RETURN_TO_CALL.
            sLog.logUserClickedNotification(msg);
            sipManager.onAnswerCall(msg);
        }
        else if ("com.cysadex.cp.Gamma.call.action.RETURN_TO_CALL".equals(action))
        {
            sLog.logUserClickedNotification(msg);
            sipManager.onReturnToCall(msg);
        }
        else if ("com.cysadex.cp.Gamma.call.action.MERGE_CALLS".equals(action))
        {
            sipManager.onMergeCalls(msg);
        }
        else if ("com.cysadex.cp.Gamma.call.action.ATTENDED_CALL_TRANSFER".equals(action))
        {
            sipManager.onAttendedCallTransfer(msg);
        }
        else if ("com.cysadex.cp.Gamma.call.action.MUTE".equals(action))
        {
            sipManager.onMute(msg);
        }
        else if ("com.cysadex.cp.Gamma.call.action.CALL_HOLD".equals(action))
        {
            sipManager.onCallHold(msg);
        }
        else if ("com.cysadex.cp.Gamma.call.action.HANGUP".equals(action))
        {
            sipManager.onHangup(msg);
        }
        else if ("com.cysadex.cp.Gamma.call.action.HANGUP_ALL_CALLS".equals(action))
        {
            sipManager.onHangupAllCalls();
        }
        else if ("com.cysadex.cp.Gamma.call.action.SWITCH_CALL".equals(action))
        {
            sipManager.onSwitchToCall(msg);
        }
        else if (Intent.ACTION_USER_PRESENT.equals(action) ||
                 "com.cysadex.cp.Gamma.call.action.KICK_REGISTER".equals(action))
        {
            // Unlocking the device and an explicit KICK_REGISTER take the same path.
            sipManager.onUserPresent();
        }
        else if ("com.cysadex.cp.Gamma.call.action.USER_NOT_PRESENT".equals(action))
        {
            sipManager.onUserNotPresent();
        }
        else if (Intent.ACTION_MEDIA_BUTTON.equals(action))
        {
            sipManager.onMediaButton(msg);
        }
        else if ("com.cysadex.cp.Gamma.call.action.CONTINUE_POSTDIAL".equals(action))
        {
            sipManager.onContinuePostDial(msg);
        }
        else if ("com.cysadex.cp.Gamma.call.action.REJECT".equals(action))
        {
            sipManager.onReject(msg);
        }
        else if ("com.cysadex.cp.Gamma.call.action.RESOLVE_CALLS".equals(action))
        {
            sipManager.onResolveCalls(msg);
        }
        else if ("com.cysadex.cp.Gamma.call.action.BACKGROUND_CALL".equals(action))
        {
            sipManager.onBackgroundCall(msg);
        }
        else if ("com.cysadex.cp.Gamma.call.action.FOREGROUND_CALL".equals(action))
        {
            sipManager.onForegroundCall(msg);
        }
        else if (Telephony.Sms.Intents.ACTION_DEFAULT_SMS_PACKAGE_CHANGED.equals(action) ||
                 "com.cysadex.cp.Gamma.TOGGLE_SMS_SIP_CAPABILITY".equals(action))
        {
            // Reconfigure and re-register so the SMS capability change takes effect
            sipManager.configure();
            // configure is called before the register request, which uses a delay of 0 as in the
            // REGISTER branch.
            sipManager.onRegisterRequest(0);
        }
    }
}
