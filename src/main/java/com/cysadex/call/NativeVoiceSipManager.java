/*
 * A SipManager for setups where calls go through the native dialler, so its call, media,
 * registration and messaging callbacks have empty bodies and its call and audio managers are null.
 * Its remaining work is keeping PPS configuration from PPSManager current. onCreate fetches PPS
 * data or schedules its refresh when a CP username is stored. onDestroy and onUnregisterRequest
 * cancel scheduled retries; onUnregisterRequest and a matching onAccountRemoved can clear the
 * store and ask the engine context to destroy this manager.
 */
package com.cysadex.call;

import android.content.Intent;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.cysadex.common.MailboxId;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PPSData;

/**
 * SipManager class used to maintain state for activities where there is no
 * dialler, but calls should be made using the native dialler
 */
public class NativeVoiceSipManager extends PPSManager implements SipManager
{
    private static final Logger sLog = new Logger(NativeVoiceSipManager.class);

    public NativeVoiceSipManager(EngineContextInterface context)
    {
        super(context);
    }

    /**
     * Always claims to be the primary manager.
     */
    @Override
    public boolean isPrimary()
    {
        return true;
    }

    @Override
    public void configure()
    {
    }

    @Override
    protected void onPPSDataApplied()
    {
    }

    /**
     * Always false, since no call ever runs through this manager.
     */
    @Override
    protected boolean isActiveCall()
    {
        return false;
    }

    /**
     * With no stored CP username nothing happens; with one but no PPS data, getPPSConfig(null)
     * starts a fetch; with existing data only a refresh is scheduled from it.
     */
    public void onCreate(final Looper looper)
    {
        sLog.i("onCreate ", this);

        PPSData ppsData = mStore.getPPSData();
        if (mStore.getCPUsername() != null)
        {
            if (ppsData == null)
            {
                sLog.i("Have CP information but no PPS data - get some");
                getPPSConfig(null);
            }
            else
            {
                schedulePPSRefresh(ppsData);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        sLog.i("onDestroy ", this);
        // Cancels any pending PPS config retry so no scheduled fetch fires after the manager is
        // torn down.
        cancelScheduledPPSConfigRetry();
    }

    @Override
    public void onResolveCalls(Intent intent)
    {
    }

    @Override
    public void onRegisterRequest(int requestType)
    {
    }

    @Override
    public void onUnregisterRequest(boolean cleanPPSConfig)
    {
        sLog.i("onUnregisterRequest, clearPPSData=", cleanPPSConfig);
        cancelScheduledPPSConfigRetry();

        // Only when asked is the store wiped; otherwise the saved PPS data stays available to a
        // later manager.
        if (cleanPPSConfig)
        {
            mStore.clear();
        }

        // Runs whatever the flag, so every unregister request ends this manager.
        mContext.destroySipManager();
    }

    public synchronized void registerRegListener(@NonNull RegistrationStateListener regListener)
    {
    }

    public synchronized void unregisterRegListener(@NonNull RegistrationStateListener regListener)
    {
    }

    @Override
    public void onAccountRemoved(Intent intent)
    {
        sLog.i("onAccountRemoved ", intent);
        // The mailbox id is the last segment of the intent's data URI, so data ending in "/42"
        // gives 42; a non-numeric segment makes parseLong throw NumberFormatException.
        long mboxId = Long.parseLong(intent.getData().getLastPathSegment());
        // Only removal of the mailbox saved in shared preferences clears state; removal of any
        // other account is logged and ignored.
        if (mboxId == MailboxId.getFromSharedPrefs(mContext))
        {
            sLog.i("Remove current account");
            mStore.clear();
            mContext.destroySipManager();
        }
    }

    public void onTransportFailed()
    {
    }

    public void onTransportConnected(Intent intent)
    {
    }

    public void onConnectivityChange(Intent intent)
    {
    }

    public void onUserNotPresent()
    {
    }

    public void onUserPresent()
    {
    }

    public void makeCall(Intent intent)
    {
    }

    public void onAnswerCall(Intent intent)
    {
    }

    public void onBackgroundCall(Intent intent)
    {
    }

    public void onCallHold(Intent intent)
    {
    }

    public void onCallState(Intent intent)
    {
    }

    public void onContinuePostDial(Intent intent)
    {
    }

    public void onForegroundCall(Intent intent)
    {
    }

    public void onHangup(Intent intent)
    {
    }

    public void onHangupAllCalls()
    {
    }

    public void onIncomingCall(Intent intent)
    {
    }

    public void onMediaState(Intent intent)
    {
    }

    public void onMergeCalls(Intent intent)
    {
    }

    public void onMute(Intent intent)
    {
    }

    public void onRegState(Intent intent)
    {
    }

    public void onReject(Intent intent)
    {
    }

    public void onReturnToCall(Intent intent)
    {
    }

    public void onSwitchToCall(Intent intent)
    {
    }

    public void onMediaButton(Intent intent)
    {
    }

    public void onAttendedCallTransfer(Intent intent)
    {
    }

    /**
     * Returns 0 without sending anything.
     */
    public int sendIM(byte [] recipient, String type, String content, String messageId, String extra)
    {
        return 0;
    }

    public void cancelAllCallsEvent(CallEvent event)
    {
    }

    /**
     * Callers get null here and must cope with there being no call manager.
     */
    public CallManager getCallManager()
    {
        return null;
    }

    @Override
    public AudioRouteManager getAudioRouteManager()
    {
        return null;
    }

    public void markCallEventHit(int callId, CallEvent event)
    {
    }

    public void markAllCallsEventHit(CallEvent event, String reason)
    {
    }

    public void markHasAudio(int callId, boolean hasAudio)
    {
    }

    public void exitCall()
    {
    }

    public void enterCall()
    {
    }

    /**
     * Video is never allowed, as no calls are carried by this manager.
     */
    @Override
    public boolean isVideoAllowed()
    {
        return false;
    }
}
