package com.cysadex.engine;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.common.Constants;

import java.io.IOException;
import java.util.EnumSet;

import org.json.JSONException;

/**
 * Ends the CTD call whose details are held in the work request manager's mCTDCallData.
 */
final class EndCTDCallWorkItem extends WorkItem {

  EndCTDCallWorkItem(MailboxSyncThread thread,
                     EngineContext context,
                     long lastSuccess,
                     String action,
                     String name,
                     long alarmId,
                     long minimumPeriod) {
    // Pass the new work item the members it needs from the MailboxSyncThread
    super(context, lastSuccess, action, name, alarmId, minimumPeriod, thread, thread.mWorkRequestManager);
  }

  @Override
  long doWork() throws VVMException {
    mMailboxSyncThread.mLog.d("end CTD call doWork");

    String callId, sourceNumber;
    // Both fields are read under one lock so that callId and sourceNumber come from the same
    // stored call.
    synchronized(mMailboxSyncThread.mWorkRequestManager.mCTDCallData) {
      callId = mMailboxSyncThread.mWorkRequestManager.mCTDCallData.getCallId();
      sourceNumber = mMailboxSyncThread.mWorkRequestManager.mCTDCallData.getSourceNumber();
    }

    Intent intent;

    // If we have a valid callId, end the CTD call
    if (callId != null) {
      mMailboxSyncThread.mLog.d("we have CTD call details to act on");
      try {
        // On success the stored details are not cleared here and no broadcast is sent. A
        // VVMException from this call propagates without clearing.
        mMailboxSyncThread.mSession.endCTDCall(callId, sourceNumber, mMailboxSyncThread.mHttpClient);
      }
      catch (IOException ioe) {
        // An IO failure broadcasts ctdstatus 12 and a JSON failure broadcasts 11, so receivers can
        // tell the two cases apart.
        mMailboxSyncThread.mLog.w("IOException ending CTD call");
        // We tried to disconnect the call and failed, so clear the stored call details
        synchronized(mMailboxSyncThread.mWorkRequestManager.mCTDCallData) {
          // Cleared under the same lock used for reading, so the clear does not interleave with
          // other access to mCTDCallData.
          mMailboxSyncThread.mWorkRequestManager.mCTDCallData.clear();
        }
        // Also send the UI a broadcast to notify it about the status
        intent = new Intent("com.cysadex.cp.Gamma.CTD_STATUS_CHANGED")
                .putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_UNKNOWN)
                .putExtra("ctdaccount", mMailboxSyncThread.mMailboxId);
        LocalBroadcastManager.getInstance(mMailboxSyncThread.mContext).sendBroadcast(intent);
      }
      catch (JSONException je) {
        mMailboxSyncThread.mLog.w("JSONException ending CTD call");
        // Something unexpected happened, but we still clear the stored call details
        synchronized(mMailboxSyncThread.mWorkRequestManager.mCTDCallData) {
          mMailboxSyncThread.mWorkRequestManager.mCTDCallData.clear();
        }
        // Also send the UI a broadcast to notify it about the status
        intent = new Intent("com.cysadex.cp.Gamma.CTD_STATUS_CHANGED")
                .putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_CODING_ERROR)
                .putExtra("ctdaccount", mMailboxSyncThread.mMailboxId);
        LocalBroadcastManager.getInstance(mMailboxSyncThread.mContext).sendBroadcast(intent);
      }
    }
    else {
      mMailboxSyncThread.mLog.d("no CTD call details to act on");
    }

    // This work item has no retry logic, so always return 0
    return 0L;

  }

  @Override
  EnumSet<WorkItemCategories> getWorkItemCategories() {
    return EnumSet.of(WorkItemCategories.DIALER);
  }
}
