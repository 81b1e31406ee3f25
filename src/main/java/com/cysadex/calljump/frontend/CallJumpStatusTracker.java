package com.cysadex.calljump.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcelable;

import com.cysadex.calljump.CallStatus;
import com.cysadex.common.AccessionLocalBroadcastReceiver;
import com.cysadex.common.MailboxId;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.CurrentCallsInterface;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

import java.util.Observable;

/**
 * A class that tracks current call status, and notifies observers whether the
 * most recent call status allows for a call jump to be performed
 * 
 */
public class CallJumpStatusTracker extends Observable
{
    private static final Logger sLog = new Logger(
            CallJumpStatusTracker.class);

    private boolean mRegisteredForCallStatus;

    protected CallJumpInfo      mEasCallJumpInfo;

    /**
     * -1 means observers have never been notified, so the first info is always sent, even with 0
     * connected calls.
     */
    protected int               mLastNotifiedNumConnectedCalls = -1;

    private CurrentCallsInterface mCurrentCallsInterface;

    private boolean mMessageListServiceBound;

    private CurrentCallStatusReceiver mCallStatusReceiver;

    protected final Context     mContext;

    public CallJumpStatusTracker(Context context)
    {
        mContext = context;

        // Binds through the application context. The returned flag is kept so that onDestroy
        // unbinds only when the bind succeeded.
        mMessageListServiceBound = mContext.getApplicationContext().bindService(
                new Intent(mContext, AccessionService.class),
                mMessageListServiceConnection, Context.BIND_AUTO_CREATE);

        // Registered here and unregistered only in onDestroy, so broadcasts also arrive while
        // paused.
        mCallStatusReceiver = new CurrentCallStatusReceiver();
        mCallStatusReceiver.register(mContext);
    }

    /**
     * Broadcast receiver for call status changes
     */
    class CurrentCallStatusReceiver extends AccessionLocalBroadcastReceiver
    {
        CurrentCallStatusReceiver() {
            super("com.cysadex.cp.Gamma.CALL_STATUS");
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            sLog.i("Call status changed broadcast received");
            // The extra may be missing. A null array is passed on and counts as no calls.
            Parcelable[] crapParcels =
                    intent.getParcelableArrayExtra("com.cysadex.cp.Gamma.CallStatus");
            CallStatus[] callStatusArray = null;
            if (crapParcels != null) {
                callStatusArray = new CallStatus[crapParcels.length];
                for (int i = 0; i < crapParcels.length; i++) {
                    callStatusArray[i] = (CallStatus) crapParcels[i];
                    sLog.i("Call status found ", callStatusArray[i]);
                }
            }
            else {
                sLog.w("No call status information");
            }
            // Stored so that a later registerForCallStatuses can re-send the latest info.
            mEasCallJumpInfo = processCallStatusArray(callStatusArray);
            notifyObserversOfStatus(mEasCallJumpInfo);
        }
    }

    /**
     * Return the enterprise mailbox id
     */
    private long getMailboxId()
    {
        return MailboxId.getFromSharedPrefs(mContext);
    }

    protected void unregisterForCallStatuses()
    {
        sLog.i("unregisterForCallStatuses");

        // De-register for call status
        if (mRegisteredForCallStatus)
        {
            sLog.d("registered, so unregister");
            if (mCurrentCallsInterface != null) {
                sLog.d("have interface");

                // The mailbox id is read again from shared preferences on each call.
                mCurrentCallsInterface.unregisterForCallStatuses(getMailboxId());
            }

            // Cleared even without an interface, so the next onResume tries to register again.
            mRegisteredForCallStatus = false;
        }
    }

    /**
     * Register for call status updates if we have not already done so.
     */
    protected void registerForCallStatuses()
    {
        sLog.d("registerForCallStatuses");

        if (!mRegisteredForCallStatus)
        {
            CallStatus[] callStatusArray = null;

            sLog.i("Register for call status");

            if (mCurrentCallsInterface != null)
            {
                try
                {
                    // register for call status and process the response from the engine
                    callStatusArray = mCurrentCallsInterface.registerForCallStatuses(getMailboxId());
                    // Set only when registration returns without an AccountException. After a
                    // failure, the next call retries.
                    mRegisteredForCallStatus = true;

                    // Process the call status for the results
                    mEasCallJumpInfo = processCallStatusArray(callStatusArray);

                }
                catch (AccountException e)
                {
                    sLog.exception("Unable to register for call status", e);
                }

            }
        }
        else
        {
            sLog.i("Didn't register for call status as we "
                    + "are already registered");

        }

        // Either notifying observers that we had a change, or just to keep some parity
        // if there is a repeat request to register for status changes that have been previously
        // acquired
        notifyObserversOfStatus(mEasCallJumpInfo);
    }

    /**
     * Process the call status array and create a CallJumpInfo object from the contents.
     * 
     * A Call Jump is only permitted if there's exactly one connected call
     * 
     * @param callStatusArray the call status array
     * @return a CallJumpInfo instance representing the call status responses found in the array
     */
    protected CallJumpInfo processCallStatusArray(CallStatus[] callStatusArray)
    {
        // Examples: [CONNECTED, RINGING] gives (1, that call); [CONNECTED, CONNECTED] gives (2,
        // null); null or empty gives (0, null).
        int calls = 0;
        CallStatus connectedCallStatus = null;

        // There are active calls
        if (callStatusArray != null && callStatusArray.length > 0)
        {
            sLog.d("have some call status info");

            for (CallStatus status : callStatusArray)
            {
                sLog.i(status.toString());

                if (status.callState == CallStatus.CallState.CONNECTED)
                {
                    sLog.d("call is connected");
                    calls++;
                    // Keeps the last connected call seen. This matters only when the count ends up
                    // as 1.
                    connectedCallStatus = status;
                }
            }

            if (calls > 1)
            {
                sLog.d("prevent jump when multiple calls");
                // Don't allow jump when there's more than 1 call, so set it to null
                connectedCallStatus = null;
            }
        }
        else
        {
            // There's none, so return a 'no currently active call' status CallJumpInfo.
            sLog.i("No call status info");
        }

        return new CallJumpInfo(calls, connectedCallStatus);
    }

    /**
     * Needs to be called by the instantiater - when the activity is destroyed
     */
    public void onDestroy()
    {
        sLog.d("onDestroy");

        // Runs before the disconnect handler below clears mCurrentCallsInterface, so the engine is
        // still told to stop sending statuses.
        unregisterForCallStatuses();

        if (mCallStatusReceiver != null) {
            sLog.d("Unregistering call status receiver");
            mCallStatusReceiver.unregister(mContext);
            mCallStatusReceiver = null;
        }

        if (mMessageListServiceBound)
        {
            sLog.d("Unbinding AccessionService");
            // Cleared before unbinding so that a repeated onDestroy does not unbind twice.
            mMessageListServiceBound = false;
            mContext.getApplicationContext().unbindService(mMessageListServiceConnection);

            // Ensure the connection handler is called synchronously since
            // unbinding does not call it
            mMessageListServiceConnection.onServiceDisconnected(null);
        }
    }

    /**
     * Needs to be called by the instantiater - when the activity pauses
     */
    public void onPause()
    {
        sLog.d("onPause");
        unregisterForCallStatuses();
    }

    /**
     * Needs to be called by the instantiater - when the activity resumes
     */
    public void onResume()
    {
        sLog.d("onResume");
        registerForCallStatuses();
    }

    /**
     * Used to notify observers of changes to the the CallJumpInfo
     * 
     * @param callJumpInfo the new CallJumpInfo object
     */
    protected void notifyObserversOfStatus(CallJumpInfo callJumpInfo)
    {
        // A null info notifies nobody and leaves mLastNotifiedNumConnectedCalls unchanged.
        if (callJumpInfo != null)
        {
            int numberOfConnectedCalls = callJumpInfo.getNumConnectedCalls();

            // Any count above 1 counts as the same state. For example, last 2 and now 3 sends
            // nothing; last 1 and now 0 notifies; last -1 and now 0 notifies.
            if (numberOfConnectedCalls != mLastNotifiedNumConnectedCalls &&
                !(numberOfConnectedCalls > 1 && mLastNotifiedNumConnectedCalls > 1))
            {
                // The situation has changed from the last time
                // the user were notified of the status change,
                // so notify observers of the new status change,
                // unless the last/current counts were both more
                // than one call which is essentially the same thing
                // in terms of the jumpability of the call
                sLog.i("Notifying observers of status ", numberOfConnectedCalls);
                mLastNotifiedNumConnectedCalls = numberOfConnectedCalls;

                // Observable.notifyObservers does nothing unless setChanged has been called first.
                setChanged();
                notifyObservers(callJumpInfo);
            }
            else
            {
                sLog.i("CallJumpInfo is still essentially the same at ",
                        numberOfConnectedCalls);
            }
        }
    }

    /**
     * Whether the given CallJumpInfo reflects a situation where call jump is allowed
     */
    public static boolean isCallJumpCurrentlyAvailable(CallJumpInfo callJumpInfo)
    {
        // We're only allowed to show the call jump UI if there's one connected call
        boolean result;

        if (callJumpInfo != null)
        {
            int numberOfConnectedCalls = callJumpInfo.getNumConnectedCalls();
            CallStatus connectedCallStatus = callJumpInfo.getCallStatus();

            // There was only one connected call
            result = (numberOfConnectedCalls == 1 && connectedCallStatus != null);
        }
        else
        {
            result = false;
        }

        sLog.i("Call jump currently available? ", result);

        return result;
    }

    private final ServiceConnection mMessageListServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            sLog.d("onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            sLog.d("onServiceDisconnected");
            // Cleared first, so the unregister that follows only resets the flag and makes no call
            // to the engine.
            mCurrentCallsInterface = null;
            unregisterForCallStatuses();
        }
    };
}
