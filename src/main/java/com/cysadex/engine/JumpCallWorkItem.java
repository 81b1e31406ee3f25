/*
 * Background work item that jumps a call using the target number, call id and alert info held in
 * the work request manager's shared mCallJumpData. It then reports a CallJumpStatus through
 * mCallJumpCallback and clears that data. Reads and clears of mCallJumpData lock on that object. A
 * first IOException triggers one immediate retry by calling doWork again; a second in a row clears
 * the data and reports the status.
 */
package com.cysadex.engine;

import com.cysadex.calljump.CallJumpCallback;
import com.cysadex.network.Network;

import java.io.IOException;
import java.util.EnumSet;

import org.json.JSONException;

final class JumpCallWorkItem extends WorkItem
{
  // Whether we have hit an IOException trying to do this work item before
  private boolean mHaveIOFailure;
  
  JumpCallWorkItem(MailboxSyncThread thread,
      EngineContext c,
      long mailboxId,
      String mailboxName,
      String name,
      long delayInitial,
      long delaySubsequent)
  {
    super(c, mailboxId, mailboxName, name, delayInitial, delaySubsequent,
        thread, thread.mWorkRequestManager);
  }

  @Override
  long doWork() throws VVMException
  {
    mMailboxSyncThread.mLog.d("jump call doWork");
    // Reported when no jump result is obtained, e.g. missing target or call id, a JSONException,
    // or a second IOException in a row all report NO_RESPONSE.
    CallJumpCallback.CallJumpStatus jumpResult = CallJumpCallback.CallJumpStatus.NO_RESPONSE;
    boolean alreadySignaledEnd = false;
    boolean haveData = false;

    // A jump is attempted only when both the target number and the call id are non-null.
    synchronized (mMailboxSyncThread.mWorkRequestManager.mCallJumpData)
    {
      String callJumpTarget = mMailboxSyncThread.mWorkRequestManager.mCallJumpData.getTargetNumber();
      haveData = (callJumpTarget != null) &&
          (mMailboxSyncThread.mWorkRequestManager.mCallJumpData.getCallId() != null);
    }

    try
    {
      boolean connected = Network.getInstance
          (mMailboxSyncThread.mWorkRequestManager.getEngineContext()).isConnected();

      // A disconnected network reports NETWORK without contacting the server, even when jump data
      // is present.
      if (!connected)
      {
        mMailboxSyncThread.mLog.i("network is not connected");
        jumpResult = CallJumpCallback.CallJumpStatus.NETWORK;
      }
      else if (haveData)
      {
        mMailboxSyncThread.mLog.d("JumpCallWorkItem - have details to act on");
        // Make the actual call to jump call
        jumpResult =
            mMailboxSyncThread.mSession.jumpCall(mMailboxSyncThread.mWorkRequestManager.mCallJumpData.getTargetNumber(),
                mMailboxSyncThread.mWorkRequestManager.mCallJumpData.getCallId(), 
                mMailboxSyncThread.mWorkRequestManager.mCallJumpData.getTargetAlertInfo(),
                mMailboxSyncThread.mHttpClient);

        mMailboxSyncThread.mLog.d("call jump result: ", jumpResult);

        // NO_CALL comes from the server's noSuchCall error, so the manager's calls are invalidated
        // before the status is reported.
        if (jumpResult == CallJumpCallback.CallJumpStatus.NO_CALL)
        {
          mMailboxSyncThread.mLog.i("Tried to jump call when call doesn't exist");
          mMailboxSyncThread.mWorkRequestManager.invalidateCalls();
        }
      }
      else
      {
        mMailboxSyncThread.mLog.w("no call jump details to act on");
      }
      // Any pass that ends without an IOException resets the retry flag, so a later failure gets
      // its own single retry.
      mHaveIOFailure = false;
    }
    catch (IOException e)
    {
      mMailboxSyncThread.mLog.w("IOException jumping call ", e);

      // Retry the work item once if this is the first IOException.
      if (!mHaveIOFailure)
      {
        mMailboxSyncThread.mLog.i("Ignoring first error in trying call jump");
        mHaveIOFailure = true;
        // The recursive doWork reports and clears the data in its own finally block. This flag
        // stops the outer call from reporting a second time.
        alreadySignaledEnd = true;
        doWork();
      }
      else
      {
        mMailboxSyncThread.mLog.w("Second attempt to jump call failed with IOException");
        synchronized (mMailboxSyncThread.mWorkRequestManager.mCallJumpData)
        {
          mMailboxSyncThread.mWorkRequestManager.mCallJumpData.clear();
        }
        // Reset so that a later, separate run of this item may retry once again.
        mHaveIOFailure = false;
      }
    }
    catch (JSONException e)
    {
      mMailboxSyncThread.mLog.w("JSONException jumping call " + e);
      synchronized (mMailboxSyncThread.mWorkRequestManager.mCallJumpData)
      {
        mMailboxSyncThread.mWorkRequestManager.mCallJumpData.clear();
      }
    }
    finally
    {
      if (!alreadySignaledEnd)
      {
        mMailboxSyncThread.mLog.d("Returning data");

        synchronized (mMailboxSyncThread.mWorkRequestManager.mCallJumpData)
        {
          mMailboxSyncThread.mLog.d("callback with result and clear data");
          mMailboxSyncThread.mWorkRequestManager.mCallJumpCallback.onCallJumpStatusReturned(jumpResult);

          // Clear the call jump data.
          mMailboxSyncThread.mWorkRequestManager.mCallJumpData.clear();
        }
      }
    }
    // Returns 0 whenever no VVMException escapes, including after a retry or a caught error.
    return 0;
  }

  @Override
  EnumSet<WorkItemCategories> getWorkItemCategories() {
    return EnumSet.of(WorkItemCategories.DIALER);
  }
}
