/*
 * Works out whether a call on another device can be pulled to this one, by filtering the base
 * tracker's call info through local conditions: an active PJSUA call, a meeting in progress or
 * connecting, SIP registration not active, an EAS error, or a call assumed to be with voicemail.
 * The registration listener, the VoIP call status receiver, the no-calls broadcast, the meeting
 * broadcast and the voicemail longstop timer each just re-run notifyObserversOfStatus with
 * mEasCallJumpInfo, which recomputes the filter from the current fields. The constructor binds the
 * service and registers every receiver; onDestroy releases them only once no observers remain, so
 * observers must be deleted first.
 */
package com.cysadex.calljump.frontend;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import com.cysadex.call.RegistrationStateListener;
import com.cysadex.call.SipRegistrationInterface;
import com.cysadex.call.VoipCallStatusTracker;
import com.cysadex.call.frontend.VoipCallStatusChangeReceiver;
import com.cysadex.calljump.CallStatus;
import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.notifications.ErrorsIntent;
import com.cysadex.engine.notifications.SoftphoneStatusIntent;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PJSUA;

import us.zoom.sdk.MeetingStatus;

/**
 * Stores the current status of jump-able calls. This uses Observer to notify
 * observers of per-call status changes. It filters the callJumpInfo based on the
 * PJSIP state.
 */
public class CallPullStatusTracker extends CallJumpStatusTracker implements VoipCallStatusTracker
{
    private static final Logger sLog = new Logger(CallPullStatusTracker.class);
    private SipRegistrationInterface mSipRegistrationInterface;
    /**
     * Holds the result of bindService, so onDestroy unbinds only when the bind was accepted.
     */
    private boolean mSipServiceBound;

    /**
     * Stays null until the constructor finds a softphone status mailbox or the listener reports a
     * change; null counts as not registered.
     */
    private RegistrationStateListener.RegistrationState mRegistrationState;
    private VoipCallStatusChangeReceiver mVoipCallStatusChangeReceiver;

    // Receive the notification from PJSUA that there aren't
    // active calls
    private AccessionLocalBroadcastReceiver mNoCallBroadcastReceiver;

    /**
     * Raised by a rejecting call release and cleared by the longstop timer or by the call count
     * dropping to zero; while set, pulling is suppressed.
     */
    private boolean mCallIsWithOurVoicemail;
    /**
     * Last connected-call count seen while the voicemail flag was set, used to detect a drop from
     * above zero to zero.
     */
    private int mPreviousNumCalls;
    /**
     * Non-null exactly while a longstop timer is pending, so it also serves as the timer-running
     * flag.
     */
    private Handler mHandlerLongStop;

    private boolean mInMeetingOrConnecting;

    // Connection to the SIP service, used to listen for registration state changes
    private final ServiceConnection mSipServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            sLog.d("SipService unbound");
            if (mSipRegistrationInterface != null)
            {
                // The listener is removed before the reference is dropped so it stops receiving
                // state changes.
                mSipRegistrationInterface.unregisterRegListener(mRegistrationStateListener);
                mSipRegistrationInterface = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            sLog.d("SipService bound");
            // If the binder gives no registration interface, no listener is registered and the
            // registration state stays at its initial mailbox value.
            mSipRegistrationInterface = ((LocalBinderInterface)binder).getSipRegistrationInterface();
            if (mSipRegistrationInterface != null)
            {
                mSipRegistrationInterface.registerRegListener(mRegistrationStateListener);
            }
        }
    };

    // Notified about registration state changes
    private final RegistrationStateListener mRegistrationStateListener = new RegistrationStateListener()
    {
        @Override
        public void onStateChange(RegistrationStateListener.RegistrationState state)
        {
            sLog.i("Registration state now ", state);
            mRegistrationState = state;
            // The stored state is read by isRegistered and by the filter, so observers are
            // re-notified straight after it changes.
            notifyObserversOfStatus(mEasCallJumpInfo);
        }
    };

    // Tracks whether a meeting is in progress or connecting
    private BroadcastReceiver mMeetingStateReceiver;

    public CallPullStatusTracker(Context context)
    {
        super(context);
        // If no softphone status mailbox has been triggered, mRegistrationState stays null and
        // pulling is suppressed until the listener reports ACTIVE.
        SoftphoneStatusIntent.SoftphoneStatusMailbox sm =
                (SoftphoneStatusIntent.SoftphoneStatusMailbox) SoftphoneStatusIntent.get().triggered(context);

        if (sm != null)
        {
            mRegistrationState = sm.getState();
            sLog.d("Setting initial registration state ", mRegistrationState);
        }

        // Bind to the service
        mSipServiceBound = mContext.getApplicationContext()
                                   .bindService(new Intent(mContext, AccessionService.class),
                                                mSipServiceConnection,
                                                Context.BIND_AUTO_CREATE);

        mVoipCallStatusChangeReceiver = new VoipCallStatusChangeReceiver(this);
        mVoipCallStatusChangeReceiver.register(mContext);

        mNoCallBroadcastReceiver = new AccessionLocalBroadcastReceiver("com.cysadex.cp.Gamma.pjsip.NoCallsInProgress")
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (action.equals(intent.getAction()))
                {
                    // A missing extra defaults to false, so a plain no-calls broadcast only
                    // re-notifies and leaves the voicemail flag alone.
                    boolean rejecting = intent.getBooleanExtra("com.cysadex.cp.Gamma.pjsip.Rejecting", false);
                    sLog.i("Received no calls in progress broadcast",
                           rejecting ? " signalling reject" : "");

                    // If this is a rejecting call release, then raise the connected to voicemail indicator
                    if (rejecting)
                    {
                        setVoicemailIndicator();
                    }

                    notifyObserversOfStatus(mEasCallJumpInfo);
                }
            }
        };

        mNoCallBroadcastReceiver.register(mContext);

        mMeetingStateReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                sLog.i("Received broadcast, action: ", intent.getAction());

                if ("com.cysadex.cp.Gamma.meetingaction.MEETING_STATE_CHANGE".equals(intent.getAction()))
                {
                    MeetingStatus status = (MeetingStatus) intent.getSerializableExtra("meeting state");
                    sLog.i("Meeting status: ", status);

                    // Any other status, including a missing extra, clears the flag.
                    mInMeetingOrConnecting = (status == MeetingStatus.MEETING_STATUS_INMEETING) ||
                            (status == MeetingStatus.MEETING_STATUS_CONNECTING);

                    notifyObserversOfStatus(mEasCallJumpInfo);
                }
            }
        };

        mContext.registerReceiver(mMeetingStateReceiver,
                                  new IntentFilter("com.cysadex.cp.Gamma.meetingaction.MEETING_STATE_CHANGE"));
    }

    /*
     * Only tear down once no observers remain.
     */
    @Override
    public void onDestroy()
    {
        // Skipped while observers remain; CallPullActivity deletes itself as observer before
        // calling this, so the last observer to leave tears everything down.
        if (countObservers() == 0)
        {
            sLog.d("onDestroy");
            super.onDestroy();

            if (mVoipCallStatusChangeReceiver != null)
            {
                sLog.d("Destroying VOIP call status receiver");
                mVoipCallStatusChangeReceiver.unregister(mContext);
                mVoipCallStatusChangeReceiver = null;
            }

            if (mSipServiceBound)
            {
                sLog.d("Disconnecting from SipService");
                mSipServiceBound = false;
                mContext.getApplicationContext().unbindService(mSipServiceConnection);
                // unbindService does not deliver onServiceDisconnected, so it is called directly
                // to unregister the listener and drop the interface; the handler ignores the
                // component name, so null is passed.
                mSipServiceConnection.onServiceDisconnected(null);
            }

            if (mNoCallBroadcastReceiver != null)
            {
                mNoCallBroadcastReceiver.unregister(mContext);
                mNoCallBroadcastReceiver = null;
            }

            if (mMeetingStateReceiver != null)
            {
                mContext.unregisterReceiver(mMeetingStateReceiver);
                mMeetingStateReceiver = null;
            }
        }
    }

    /**
     * Override to determine the number of valid calls and whether there is an
     * EAS error
     */
    @Override
    protected void notifyObserversOfStatus(CallJumpInfo info)
    {
        sLog.d("notifyObserversOfStatus");
        CallJumpInfo notifyInfo;
        boolean locallyActive = false;
        boolean isRegistered = (mRegistrationState == RegistrationStateListener.RegistrationState.ACTIVE);
        // -1 marks missing info; it only feeds the logs and the voicemail count check.
        int numCalls = -1;

        if (info != null)
        {
            numCalls = info.getNumConnectedCalls();
        }

        ErrorsIntent.ErrorsMailbox errorMailbox = (ErrorsIntent.ErrorsMailbox) ErrorsIntent.get().triggered(mContext);
        // A missing errors mailbox counts as no EAS error.
        boolean easError = ((errorMailbox != null) && errorMailbox.isEasError());

        // The checks run in order and the first true one wins, so the voicemail branch, the only
        // one with side effects, updates its counter only when none of the earlier conditions
        // hold.
        if (PJSUA.isActiveCall())
        {
            sLog.i("Active call on this device - so suppress ", numCalls, " calls to pull");
            locallyActive = true;
        }
        else if (mInMeetingOrConnecting)
        {
            sLog.i("Meeting in progress - so suppress");
            locallyActive = true;
        }
        else if (!isRegistered)
        {
            sLog.i("Not registered - so suppress ", numCalls, " calls to pull");
            locallyActive = true;
        }
        else if (easError)
        {
            sLog.i("There is an EAS error - so suppress ", numCalls, " calls to pull");
            locallyActive = true;
        }
        else if (mCallIsWithOurVoicemail)
        {
            sLog.i("Assuming connected to voicemail - so suppress ", numCalls, " calls to pull");
            locallyActive = true;

            // Clear the voicemail flag if the number of calls goes to 0.
            if (numCalls == 0 && mPreviousNumCalls > 0)
            {
                clearVoicemailIndicator();
            }
            else
            {
                mPreviousNumCalls = numCalls;
            }
        }

        if (locallyActive)
        {
            // Zero calls and no call status, so observers see nothing to pull.
            notifyInfo = new CallPullInfo(0, null);
        }
        else
        {
            // Passed through unchanged, so observers can receive null when no call info exists
            // yet.
            notifyInfo = info;
            sLog.i("Notifying observers that there are ", numCalls, " calls available to pull");
        }

        super.notifyObserversOfStatus(notifyInfo);
    }

    // Set the connected to voicemail indicator, and start a 10s longstop timer
    // that clears it again.
    protected void setVoicemailIndicator()
    {
        mCallIsWithOurVoicemail = true;
        // Resetting to 0 means a nonzero count must be seen before a return to zero can clear the
        // flag.
        mPreviousNumCalls = 0;

        // A pending timer is not restarted, so repeated rejections still clear the flag 10 s after
        // the first one.
        if (mHandlerLongStop == null)
        {
            sLog.i("Starting logstop timer");
            mHandlerLongStop = new Handler();
            mHandlerLongStop.postDelayed(() -> {
                sLog.i("Longstop timer fired");
                // Nulled before clearing so clearVoicemailIndicator does not try to cancel the
                // timer that is already running; the notify that follows lets observers
                // re-evaluate without the flag.
                mHandlerLongStop = null;
                clearVoicemailIndicator();
                notifyObserversOfStatus(mEasCallJumpInfo);
            }, 10000);
        }
    }

    // Reset the connected to voicemail flag and cancel any longstop timer
    protected void clearVoicemailIndicator()
    {
        if (mHandlerLongStop != null)
        {
            sLog.i("Clearing connected to voicemail flag and cancelling longstop timer");
            // Removes every pending callback on this handler, which only ever holds the longstop
            // runnable.
            mHandlerLongStop.removeCallbacksAndMessages(null);
            mHandlerLongStop = null;
        }
        else
        {
            sLog.i("Clearing connected to voicemail flag");
        }

        mCallIsWithOurVoicemail = false;
    }

    /**
     * Override to return CallPullInfo - just a recast really.
     */
    @Override
    protected CallJumpInfo processCallStatusArray(CallStatus[] callStatusList)
    {
        CallJumpInfo callJumpInfo = super.processCallStatusArray(callStatusList);
        // Re-wrapped as CallPullInfo because CallPullActivity.update ignores any other info type.
        return new CallPullInfo(callJumpInfo.getNumConnectedCalls(), callJumpInfo.getCallStatus());
    }

    public boolean isCallPullCurrentlyAvailable(CallPullInfo info)
    {
        // False for null info; otherwise it needs both the base jump-availability check and an
        // ACTIVE registration.
        return ((info != null) && isCallJumpCurrentlyAvailable(info) && isRegistered());
    }

    /**
     * Implement the VoipCallStatusTracker interface
     */
    @Override
    public void onVoipCallStatusChanged(int state, int duration, int extra)
    {
        sLog.i("State changed to ", state, " duration ", duration);
        // The state values are only logged; the change just triggers a fresh evaluation of the
        // filter.
        notifyObserversOfStatus(mEasCallJumpInfo);
    }

    public boolean isRegistered()
    {
        // False while the state is null, that is before any mailbox or listener has supplied one.
        return (mRegistrationState == RegistrationStateListener.RegistrationState.ACTIVE);
    }
}
