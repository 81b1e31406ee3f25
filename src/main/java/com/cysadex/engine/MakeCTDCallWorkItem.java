/*
 * Carries out one click-to-dial step: it takes the source and target numbers from the shared CTD
 * call data, asks the server session for a call ID, then stores that ID and interrupts the CTD
 * monitor thread so it starts watching the call. Every read and write of the call data is made
 * under a lock on that object, and the abort state is checked again at each stage. The returned
 * flag mask is zero unless the step should run again.
 */
package com.cysadex.engine;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.common.Constants;

import java.io.IOException;
import java.util.EnumSet;

final class MakeCTDCallWorkItem extends WorkItem {

  MakeCTDCallWorkItem(
      MailboxSyncThread mailboxSyncThread,
      EngineContext context,
      long mailboxId,
      String fromAlsoAddress,
      String fromAddress,
      long timestamp,
      long notificationId) {
    super(context, mailboxId, fromAlsoAddress, fromAddress, timestamp, notificationId,
        mailboxSyncThread, mailboxSyncThread.mWorkRequestManager);
  }

  @Override
  long doWork() throws VVMException {
    mMailboxSyncThread.mLog.d("make CTD call doWork");
    // Set to FLAG_MAKE_CTD_CALL only on an IOException, so the work is scheduled again to retry
    // fetching the call ID.
    long stateChanged = 0L;

    boolean callDataPresent;
    String sourceNumber;
    String targetNumber;
    // Both numbers and the abort state are read in one locked block for a consistent snapshot; the
    // network call below then runs without holding the lock.
    synchronized (mMailboxSyncThread.mWorkRequestManager.mCTDCallData) {
      sourceNumber = mMailboxSyncThread.mWorkRequestManager.mCTDCallData.getSourceNumber();
      targetNumber = mMailboxSyncThread.mWorkRequestManager.mCTDCallData.getTargetNumber();
      callDataPresent = (sourceNumber != null
          && targetNumber != null
          && !mMailboxSyncThread.mWorkRequestManager.mCTDCallData.isCallAborting());
    }

    boolean notifyCTDThread = false;
    if (callDataPresent) {
      mMailboxSyncThread.mLog.d("we have CTD call details to act on");
      try {
        String callId = mMailboxSyncThread.mSession.fetchCTDCallID(
            sourceNumber,
            targetNumber,
            mMailboxSyncThread.mHttpClient);

        mMailboxSyncThread.mLog.v("CTD call ID from server: " + callId);

        if (callId != null) {
          // Checked again because the call may have been aborted during the server round trip; an
          // aborting call gets no ID stored and the monitor thread is not woken.
          synchronized (mMailboxSyncThread.mWorkRequestManager.mCTDCallData) {
            if (!mMailboxSyncThread.mWorkRequestManager.mCTDCallData.isCallAborting()) {
              mMailboxSyncThread.mLog.i("CTD call: ringing source number");

              // Store the call ID, so that the CTDMonitorThread can start
              // monitoring it
              mMailboxSyncThread.mWorkRequestManager.mCTDCallData.setCallId(callId);
              notifyCTDThread = true;
            }
          }
        } else {
          mMailboxSyncThread.mLog.w("we didn't get a call ID");
        }

        // The interrupt is sent only when an ID was stored, and after the lock has been released.
        if (notifyCTDThread) {
          // wake up the CTDMonitorThread so that it picks up the new call ID
          mMailboxSyncThread.mWorkRequestManager.mCTDMonitorThread.interrupt();
        }
      } catch (IOException e) {
        mMailboxSyncThread.mLog.w("IOException making CTD call " + e);
        // Bail out, so that we come back and retry fetching the call ID
        mMailboxSyncThread.mLog.w("IOException making CTD call - try again");
        stateChanged = MailboxSyncThread.FLAG_MAKE_CTD_CALL;
      } catch (VVMDataCorruptException e) {
        mMailboxSyncThread.mLog.w("VVMDataCorruptException making CTD call " + e);
        // Corrupt server data ends the attempt without a retry: the call data is cleared, the step
        // returns 0, and listeners get a CTD status broadcast with the coding-error code and this
        // mailbox ID.
        synchronized (mMailboxSyncThread.mWorkRequestManager.mCTDCallData) {
          mMailboxSyncThread.mWorkRequestManager.mCTDCallData.clear();
        }
        final Intent intent = new Intent("com.cysadex.cp.Gamma.CTD_STATUS_CHANGED")
            .putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_CODING_ERROR)
            .putExtra("ctdaccount", mMailboxSyncThread.mMailboxId);
        LocalBroadcastManager.getInstance(mMailboxSyncThread.mContext).sendBroadcast(intent);
      } finally {
        // Runs on every outcome, the retry path included, so an abort raised during the fetch
        // leaves the call data cleared.
        synchronized (mMailboxSyncThread.mWorkRequestManager.mCTDCallData) {
          if (mMailboxSyncThread.mWorkRequestManager.mCTDCallData.isCallAborting()) {
            // If the CTD call is being aborted, clear the CTD information again
            mMailboxSyncThread.mLog.d("clear CTD call data");
            mMailboxSyncThread.mWorkRequestManager.mCTDCallData.clear();
          }
        }
      }
    } else {
      mMailboxSyncThread.mLog.d("no CTD call details to act on");
    }
    return stateChanged;
  }

  @Override
  EnumSet<WorkItemCategories> getWorkItemCategories() {
    return EnumSet.of(WorkItemCategories.DIALER);
  }
}
