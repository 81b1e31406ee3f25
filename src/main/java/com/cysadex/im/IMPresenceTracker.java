/*
 * Works out the user's IM presence level from cellular calls, VoIP calls, external meetings and a
 * do-not-disturb flag, and sends it to the XMPP processor. The constructor registers a telephony
 * listener, a VoIP call-status receiver, a meeting-state broadcast receiver and a call-manager
 * update receiver, and binds to the engine service. Each of these callbacks updates its own field,
 * and all but the service disconnect then call setCorrectPresence to recompute the level. VoIP
 * state is tracked per call id in two synchronized collections, so overlapping calls are counted
 * correctly. onDestroy must be called to unregister the listeners and unbind the service.
 */
package com.cysadex.im;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import com.cysadex.call.VoipCallStatusTracker;
import com.cysadex.call.frontend.VoipCallStatusChangeReceiver;
import com.cysadex.common.AccessionMultiLocalBroadcastReceiver;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.CallManagerInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PJSUA;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import us.zoom.sdk.MeetingStatus;

public class IMPresenceTracker implements VoipCallStatusTracker
{
    private static final Logger sLog = new Logger(IMPresenceTracker.class);

    private final Context mContext;
    private final XmppImProcessor mIMProcessor;
    private final long mMailboxId;
    /**
     * Holds the result of bindService, so onDestroy only unbinds a connection that was actually
     * made.
     */
    private final boolean mServiceBound;
    private final BroadcastReceiver mMeetingStateReceiver;
    private IMPhoneStateListener mIMPhoneStateListener;
    private VoipCallStatusChangeReceiver mVoipCallStatusChangeReceiver;
    /**
     * Maps each VoIP call id to whether the call started as incoming. isIncomingCall fills it, and
     * entries are removed when the call disconnects or is hung up locally.
     */
    private final Map<Integer, Boolean> mIsIncomingCallMap = new HashMap<Integer, Boolean>();
    /**
     * Ids of VoIP calls currently counted as active; mInVoipCall is true exactly while this set is
     * non-empty.
     */
    private final Set<Integer> mInProgressCalls = new HashSet<Integer>();
    private final TelephonyManager mTelephonyManager;

    protected CallManagerInterface mCallManagerInterface;
    private CallManagerUpdateReceiver mCallManagerUpdateReceiver;

    private boolean mInCellCall;
    private boolean mInVoipCall;
    private boolean mInMeetingOrConnecting;
    /**
     * Taken from the call manager; setCorrectPresence gives it priority over every call and
     * meeting state.
     */
    protected boolean mIsDND;

    IMPresenceTracker(Context context,
                                  XmppImProcessor IMProcessor)
    {
        mContext = context;
        mIMProcessor = IMProcessor;
        mMailboxId = MailboxId.getFromSharedPrefs(mContext);
        mIMPhoneStateListener = new IMPhoneStateListener();
        mTelephonyManager = (TelephonyManager) mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        mTelephonyManager.listen(mIMPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Seeds the cell and VoIP flags from the current state, so the setCorrectPresence call at
        // the end of the constructor reflects calls that were already under way.
        mInCellCall = isInCellCall(mTelephonyManager.getCallState());
        mInVoipCall = PJSUA.isActiveCall();
        mVoipCallStatusChangeReceiver = new VoipCallStatusChangeReceiver(this);
        mVoipCallStatusChangeReceiver.register(mContext);

        // Binding is asynchronous, so mIsDND stays false until onServiceConnected reads it from
        // the call manager.
        mServiceBound = mContext.bindService(new Intent(mContext, AccessionService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
        mCallManagerUpdateReceiver = new CallManagerUpdateReceiver();
        mCallManagerUpdateReceiver.register(mContext);

        mMeetingStateReceiver = new MeetingStateReceiver();
        mContext.registerReceiver(mMeetingStateReceiver,
                new IntentFilter("com.cysadex.cp.Gamma.meetingaction.MEETING_STATE_CHANGE"));

        // Publishes an initial presence; this has no effect if XMPP is not yet logged in.
        setCorrectPresence();
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        public void onServiceDisconnected(ComponentName name)
        {
            // Clears the interface so that later call-manager broadcasts compute DND as false;
            // mIsDND itself keeps its last value until such a broadcast arrives.
            mCallManagerInterface = null;
        }

        public void onServiceConnected(ComponentName name, IBinder service)
        {
            LocalBinderInterface binderInterface = (LocalBinderInterface) service;
            mCallManagerInterface = binderInterface.getCallManagerInterface();
            // Reads DND as soon as the call manager is available and recomputes presence, because
            // the constructor's earlier call assumed DND was off.
            mIsDND = mCallManagerInterface.mustNotBeDisturbed(mMailboxId);
            setCorrectPresence();
        }
    };

    public void onDestroy()
    {
        if (mIMPhoneStateListener != null)
        {
            mTelephonyManager.listen(mIMPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mIMPhoneStateListener = null;
        }

        if (mMeetingStateReceiver != null)
        {
            mContext.unregisterReceiver(mMeetingStateReceiver);
        }

        if (mVoipCallStatusChangeReceiver != null)
        {
            mVoipCallStatusChangeReceiver.unregister(mContext);
            mVoipCallStatusChangeReceiver = null;
        }

        if (mCallManagerUpdateReceiver != null)
        {
            mCallManagerUpdateReceiver.unregister(mContext);
            mCallManagerUpdateReceiver = null;
        }

        if (mServiceBound)
        {
            mContext.unbindService(mServiceConnection);
        }
    }

    /**
     * Uses the priority DND, then on-phone, then online. For example, a cell call with DND on
     * yields PRESENCE_DND, and a meeting with DND off yields PRESENCE_ONPHONE.
     */
    public void setCorrectPresence()
    {
		// Only update the presence if we're connected to XMPP
        if (mIMProcessor.isLoggedIn())
        {
            PresenceLevel level;
            if (mIsDND)
            {
                level = PresenceLevel.PRESENCE_DND;
            }
            else if (mInCellCall || mInVoipCall || mInMeetingOrConnecting)
            {
                level = PresenceLevel.PRESENCE_ONPHONE;
            }
            else
            {
                level = PresenceLevel.PRESENCE_ONLINE;
            }
            sLog.i("Calculated presence level as ", level.name());
            mIMProcessor.setPresence(level);
        }
    }

    @Override
    public void onVoipCallStatusChanged(int newState, int lastStatusCode, int callId)
    {
        sLog.i("VoIP Call status changed ", newState, " for call ", callId);

        // Both disconnection and local hangup count as the end of a call, and both drop the id
        // from the two collections.
        final boolean stateIsCallEnding = (newState == Constants.CALL_STATE_DISCONNECTED);
        final boolean stateIsCallDestroyed = (newState == Constants.CALL_STATE_LOCAL_HANGUP);

        if (stateIsCallEnding || stateIsCallDestroyed)
        {
            // The call has ended, so forget everything we know about it.
            synchronized (mIsIncomingCallMap)
            {
                mIsIncomingCallMap.remove(callId);
            }
            synchronized (mInProgressCalls)
            {
                mInProgressCalls.remove(callId);
            }
        }
        else
        {
            final boolean isIncoming = isIncomingCall(newState, callId);

            // An outgoing call in EARLY state (ringing at the far end) counts as active, while an
            // incoming call in EARLY or INCOMING state does not. An unanswered incoming call
            // therefore never shows the user as on the phone, and any such state removes the id
            // from the set.
            boolean callIsInProgress = (newState == Constants.CALL_STATE_CALLING) ||
                                       (newState == Constants.CALL_STATE_CONFIRMED) ||
                                       (!isIncoming && newState == Constants.CALL_STATE_EARLY);

            synchronized (mInProgressCalls)
            {
                if (callIsInProgress)
                {
                    sLog.i("Call ", callId ," is in progress");
                    mInProgressCalls.add(callId);
                }
                else
                {
                    sLog.i("Call ", callId ," is not in progress");
                    mInProgressCalls.remove(callId);
                }
            }
        }

        // Recomputed after every event from the whole set. With calls 1 and 2 active, ending call
        // 1 leaves {2}, so the user stays on the phone.
        synchronized (mInProgressCalls)
        {
            mInVoipCall = !mInProgressCalls.isEmpty();
            sLog.i("Is in call? ", mInVoipCall);
        }

        setCorrectPresence();
    }

    /*
     * Helper function to determine whether the specified call is an incoming or
     * outgoing call, using the current state of that call.
     */
    private boolean isIncomingCall(int newState, int callId)
    {
        synchronized (mIsIncomingCallMap)
        {
            // Only INCOMING and CALLING record the direction; later states reuse the stored flag.
            // An id seen first in some other state defaults to outgoing, with a warning.
            if (newState == Constants.CALL_STATE_INCOMING)
            {
                mIsIncomingCallMap.put(callId, true);
            }
            else if (newState == Constants.CALL_STATE_CALLING)
            {
                mIsIncomingCallMap.put(callId, false);
            }
            Boolean isIncomingCall = mIsIncomingCallMap.get(callId);
            if (isIncomingCall == null)
            {
                sLog.w("No 'incoming call' flag for id ", callId);
                isIncomingCall = false;
            }
            return isIncomingCall;
        }
    }

    public boolean isDNDActive()
    {
        return mIsDND;
    }

    private boolean isInCellCall(int callState)
    {
        // Only OFFHOOK counts as being in a cell call; RINGING and IDLE both give false.
        return (callState == TelephonyManager.CALL_STATE_OFFHOOK);
    }

    // Listen for when external audio/video meetings start or end
    private class MeetingStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            MeetingStatus state = (MeetingStatus) intent.getSerializableExtra("meeting state");
            // Only in-meeting and connecting set the flag. Any other status, or a missing extra
            // (which gives null), clears it.
            mInMeetingOrConnecting = ((state == MeetingStatus.MEETING_STATUS_INMEETING) ||
                                      (state == MeetingStatus.MEETING_STATUS_CONNECTING));
            sLog.i("Received meeting broadcast, meeting status is now ", state);
            setCorrectPresence();
        }
    }

    // Broadcast receiver that listens for Call Manager updates
    private class CallManagerUpdateReceiver extends AccessionMultiLocalBroadcastReceiver
    {
        @Override
        @NonNull
        protected IntentFilter getIntentFilter()
        {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.cysadex.cp.Gamma.CALL_MANAGER_CHANGED");
            intentFilter.addAction("com.cysadex.cp.Gamma.USER_CHANGED_CALL_MANAGER");
            return intentFilter;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Both actions in the intent filter lead to the same DND refresh.
            if ("com.cysadex.cp.Gamma.CALL_MANAGER_CHANGED".equals(action) ||
                "com.cysadex.cp.Gamma.USER_CHANGED_CALL_MANAGER".equals(action))
			{
                sLog.i("CallManager state changed");
                // DND is false when the stored mailbox id is the logged-out value or the service
                // is not connected; otherwise the call manager decides.
                mIsDND = ((mMailboxId != Constants.MAILBOX_ID_LOGGED_OUT) &&
                          (mCallManagerInterface != null) &&
                          (mCallManagerInterface.mustNotBeDisturbed(mMailboxId)));

                setCorrectPresence();
            }
        }
    }

    private class IMPhoneStateListener extends PhoneStateListener
    {
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            sLog.i("Cell call state changed");
            mInCellCall = isInCellCall(state);
            setCorrectPresence();
        }
    }
}
