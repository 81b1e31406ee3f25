package com.cysadex.engine;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.common.Constants;
import com.cysadex.ctd.CTDCallData;
import com.cysadex.log.Logger;

import java.io.IOException;
import java.net.SocketException;

import org.json.JSONObject;

/**
 * The work item that monitors the status of a click-to-dial call and
 * reports status changes to the GUI.
 */
final class MonitorCTDCallWorkItem extends CometWorkItem
{
  private final CTDCallData mCTDCallData;
  private String mCallId;
  private boolean mKeepMonitoring;

  MonitorCTDCallWorkItem(MailboxSyncThread mailboxThread,
      EngineContext engineContext,
      long mailBoxId,
      String useCacheString)
  {
    // The work flag passed here is the same one fetchNextWorkFlags returns to keep this
    // item polling.
    super(mailboxThread,
          engineContext,
          mailBoxId,
          useCacheString,
          "callStatusPoll",
          MailboxSyncThread.FLAG_MONITOR_CTD_CALL);
    mLog = new Logger(MonitorCTDCallWorkItem.class, mMailboxSyncThread.mMailboxNumber);
    mCTDCallData = mMailboxSyncThread.mWorkRequestManager.mCTDCallData;
  }

  /**
   * Reads the call state under the call-data lock, then polls without holding it. Returns 0 and
   * does nothing when either number is missing or the call is aborting.
   */
  @Override
  long doWork() throws IOException, VVMException
  {
    boolean activeCall = false;
    mLog.d("do monitor CTD call work");
    synchronized(mCTDCallData)
    {
      // Only start work only if we the call data isn't null.
      if ((mCTDCallData.getSourceNumber() != null) &&
          (mCTDCallData.getTargetNumber() != null) &&
          !mCTDCallData.isCallAborting()) {
        // Snapshot of the call ID. The rest of this method and fetchSpecifierString use this copy,
        // not the shared data.
        mCallId = mCTDCallData.getCallId();
        activeCall = true;
      }
    }

    if (!activeCall) {
      return 0;
    }

    mLog.d("CTD call data not null");
    // The call ID arrives later, so this thread waits for it. An interrupt during the sleep means
    // the ID may now be set. A full 5000 ms sleep is treated as a timeout: the call is marked
    // aborting, its ID is cleared and status 12 is broadcast. mCallId stays null, so no poll
    // follows.
    if (mCallId == null)
    {
      try
      {
        // Don't have a call ID yet.
        // Wait until we've got a valid response before querying the server.
        mLog.d("no call ID yet - wait for it");
        // The initial setup of the call can take a long time.
        // Use five seconds worth of setup as our max.
        Thread.sleep(5000);
        // Time-out - the device never got a valid call ID!
        mLog.i("CTD call: timed-out waiting for call ID");
        mKeepMonitoring = false;
        // Since we're aborting the call setup, set it to null so that the
        // work flag isn't set when some other user event (e.g., user request)
        // is processed
        synchronized(mCTDCallData)
        {
          mCTDCallData.setAbortCall(true);
          mCTDCallData.setCallId(null);
        }

        // Now send a CHANGED_STATUS message to the GUI so it knows we have timed out
        Intent timedoutIntent =
          new Intent("com.cysadex.cp.Gamma.CTD_STATUS_CHANGED").
              putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_UNKNOWN).
              putExtra("ctdaccount", mMailboxSyncThread.mMailboxId);

        // Broadcast this message locally within the CP
        LocalBroadcastManager.getInstance(mMailboxSyncThread.mContext).sendBroadcast(timedoutIntent);
      }
      catch (InterruptedException ex)
      {
        // Received some intermediate message - double-check that the
        // call ID has been set before trying to use it.
        mLog.d("got a call ID");
        synchronized(mCTDCallData)
        {
          // The interrupt does not guarantee an ID. If it is still null, the poll below is skipped
          // and 0 is returned.
          mCallId = mCTDCallData.getCallId();
        }
      }
    }

    long extraWorkFlags = 0;
    // Polling needs the ID, because fetchSpecifierString builds the request path from mCallId.
    if (mCallId != null)
    {
      try
      {
        // We've got a valid call ID - perform a normal check, reporting
        // any unexpected errors with the fetch.
        extraWorkFlags = super.doWork();
      }
      catch (VVMNoSuchObjectException ex)
      {
        // The server has lost the call
        mLog.i("call doesn't exist");

        // Send a CHANGED_STATUS message to the GUI so it knows we have
        // encountered an error.
        Intent abortIntent =
          new Intent("com.cysadex.cp.Gamma.CTD_STATUS_CHANGED").
              putExtra("ctdstatus", 4).
              putExtra("ctdaccount", mMailboxSyncThread.mMailboxId);


        // Broadcast this message locally within the CP
        LocalBroadcastManager.getInstance(mMailboxSyncThread.mContext).sendBroadcast(abortIntent);
        // The GUI is told first and the shared call data is cleared after, so a later doWork finds
        // no active call.
        mMailboxSyncThread.mWorkRequestManager.mCTDCallData.clear();
      }
      catch (SocketException ex)
      {
        // Abort the call
        mLog.i("lost network", ex);

        // Send a CHANGED_STATUS message to the GUI so it knows we have
        // encountered an error.
        Intent abortIntent =
            new Intent("com.cysadex.cp.Gamma.CTD_STATUS_CHANGED").
                putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_SERVICE_UNAVAILABLE).
                putExtra("ctdaccount", mMailboxSyncThread.mMailboxId);

        // Broadcast this message locally within the CP
        LocalBroadcastManager.getInstance(mMailboxSyncThread.mContext).sendBroadcast(abortIntent);
        mMailboxSyncThread.mWorkRequestManager.mCTDCallData.clear();
      }
    }

    return extraWorkFlags;
  }

  /**
   * Maps one server event to a ctdstatus broadcast. Progress events keep monitoring and store the
   * status in the shared call data. CallEnded, CallFailed and unknown events stop monitoring and
   * do not store a status.
   */
  @Override
  void processEventData(JSONObject obj, int count, int total)
  {
    // Extract the event data and the event type from the response.
    JSONObject data = obj.optJSONObject("data");
    String event = obj.optString("eventType");
    mLog.i("Processing the returned data: ", data, " eventType: ", event);
    Intent intent = new Intent("com.cysadex.cp.Gamma.CTD_STATUS_CHANGED");

    if ("CallingPhoneRinging".equals(event))
    {
      mLog.d("CTD call calling source");
      intent.putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_CALLING_SOURCE);
      mKeepMonitoring = true;
      mCTDCallData.setStatus(Constants.EXTRA_CTD_STATUS_CALLING_SOURCE);
    }
    else if ("CallingPhoneAnswered".equals(event))
    {
      mLog.d("CTD call calling target");
      intent.putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_CALLING_TARGET);
      mKeepMonitoring = true;
      mCTDCallData.setStatus(Constants.EXTRA_CTD_STATUS_CALLING_TARGET);
    }
    else if ("CalledPhoneRinging".equals(event))
    {
      mLog.d("CTD call calling target");
      intent.putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_CALLING_TARGET);
      mKeepMonitoring = true;
      mCTDCallData.setStatus(Constants.EXTRA_CTD_STATUS_CALLING_TARGET);
    }
    else if ("CalledPhoneAnswered".equals(event))
    {
      mLog.d("CTD call connected");
      intent.putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_CONNECTED);
      mKeepMonitoring = true;
      mCTDCallData.setStatus(Constants.EXTRA_CTD_STATUS_CONNECTED);
    }
    else if ("CallEnded".equals(event))
    {
      mLog.d("CTD call ended");
      // The null fallback keeps a missing cause as null, so it takes the "without providing cause"
      // branch.
      String cause = (data != null) ? data.optString("cause", null) : null;
      if (cause != null)
      {
        mLog.d("call failure cause: " + cause);

        if ("pathReplacement".equals(cause)) {
          mLog.d("call is now autonomous");
          intent.putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_CALL_AUTONOMOUS);
        } else if ("normal".equals(cause)) {
          mLog.d("call ended normally");
          intent.putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_CALL_ENDED);
        } else {
          // No status is set here, so the fallback below reports 11.
          mLog.w("call ended with unrecognized cause");
        }
      }
      else
      {
        // With no status set, the fallback below reports 11. CallFailed without a cause reports 13
        // instead.
        mLog.w("call ended without providing cause");
      }
      mKeepMonitoring = false;
    }
    else if ("CallFailed".equals(event))
    {
      mLog.d("CTD call failed");
      String cause = (data != null) ? data.optString("cause", null) : null;
      if (cause != null)
      {
        mLog.d("call failure cause: " + cause);
        if ("busy".equals(cause))
        {
          JSONObject failing = data.optJSONObject("failingDevice");
          String num = null;
          mLog.d("failing device busy");

          if (failing != null)
          {
            mLog.d("failing device not null");
            // optString without a fallback does not return null, so num is null only when
            // failingDevice is absent. An identifier matching neither stored number sets no
            // status, and the fallback reports 11.
            num = failing.optString("deviceIdentifier");
          }

          if (num != null) {
            mLog.d("failing device: " + num);
            if (num.equals(mCTDCallData.getSourceNumber())) {
              mLog.d("add source busy extra");
              intent.putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_SOURCE_BUSY);
            }
            else if (num.equals(mCTDCallData.getTargetNumber())) {
              mLog.d("add target busy extra");
              intent.putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_TARGET_BUSY);
            }
            else {
              mLog.w("call failure with unrecognized device ID");
            }
          }
        }
        else if ("callNotAnswered".equals(cause))
        {
          JSONObject failing = data.optJSONObject("failingDevice");
          String num = null;
          mLog.d("failing device not answered");

          if (failing != null)
          {
            mLog.d("failing device not null");
            num = failing.optString("deviceIdentifier");
          }

          if (num != null)
          {
            mLog.d("failing device: " + num);
            if (num.equals(mCTDCallData.getSourceNumber())) {
              mLog.d("add source not answered extra");
              intent.putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_SOURCE_NO_ANSWER);
            }
            else if (num.equals(mCTDCallData.getTargetNumber())) {
              mLog.d("add target not answered extra");
              intent.putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_TARGET_NO_ANSWER);
            }
            else {
              mLog.w("call failure with unrecognized device ID");
            }
          }
        }
        else if ("invalidNumberFormat".equals(cause))
        {
          JSONObject failing = data.optJSONObject("failingDevice");
          String num = null;
          mLog.d("failing device invalid format");
          if (failing != null) {
            mLog.d("failing device not null");
            num = failing.optString("deviceIdentifier");
          }
          if (num != null) {
            mLog.d("failing device: " + num);

            if (num.equals(mCTDCallData.getSourceNumber())) {
              mLog.d("add invalid source extra");
              intent.putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_SOURCE_NOT_VALID);
            }
            else if (num.equals(mCTDCallData.getTargetNumber())) {
              mLog.d("add invalid target extra");
              intent.putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_TARGET_NOT_VALID);
            }
            else {
              mLog.w("invalid number format with unrecognized device ID");
            }
          }
        }
        else if ("callEnded".equals(cause))
        {
          // This will be received if the device has gone to sleep,
          // and so hasn't been getting routing requests.
          mLog.i("call ended (probably couldn't setup a call leg)");
          intent.putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_CALL_ENDED);
        }
        else {
          mLog.w("unrecognized call failure cause");
        }
      }
      else
      {
        mLog.d("call failure without providing cause");
        // This differs from CallEnded without a cause, which ends up as 11.
        intent.putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_CALL_FAILED);
      }
      mKeepMonitoring = false;
    }
    else
    {
      mLog.w("CTD call returned unknown state");
      intent.putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_UNKNOWN);
      mKeepMonitoring = false;
    }
    // If we failed, we should get some informative message.
    // If we failed to do so, then we should fake it to be sure that the
    // work-item stops monitoring the call.
    if (!intent.hasExtra("ctdstatus"))
    {
      mLog.w("we've failed to extract any information from the JSON");
      intent.putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_CODING_ERROR);
      mKeepMonitoring = false;
    }

    // Broadcast this message locally within the CP
    intent.putExtra("ctdaccount", mMailboxSyncThread.mMailboxId);
    LocalBroadcastManager.getInstance(mMailboxSyncThread.mContext).sendBroadcast(intent);
  }

  /* (non-Javadoc)
   * @see com.cysadex.engine.CometWorkItem#getEventString()
   */
  @Override
  String getEventString()
  {
    return "Connection";
  }

  @Override
  String fetchSpecifierString()
  {
    mLog.d("specify call ID to track: " + mCallId);
    // There is no separator between "/call" and the ID: an ID of 42 gives "/call42".
    return ("/call" + mCallId);
  }

  @Override
  long fetchNextWorkFlags()
  {
    // Returning the same work flag schedules another poll. Otherwise the shared call data is
    // cleared here, once monitoring has ended.
    if (mKeepMonitoring)
    {
      mLog.d("keep monitoring the CTD call");
      return MailboxSyncThread.FLAG_MONITOR_CTD_CALL;
    }
    mLog.i("stop monitoring and clear stored CTD call data");
    mMailboxSyncThread.mWorkRequestManager.mCTDCallData.clear();
    return 0;
  }
}
