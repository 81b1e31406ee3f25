package com.cysadex.meeting;

import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.IntentHandler;
import com.cysadex.engine.EngineContext;
import com.cysadex.log.Logger;

/**
 * Class to asynchronously process androids intents and pass relevant information to the meeting processor.
 * This allows caller to asynchronously get a result via callback.
 */
public class AccessionMeetingIntentHandler extends IntentHandler
{
  private static final Logger sLog = new Logger(AccessionMeetingIntentHandler.class);

  /**
   * Constructs an AccessionMeetingIntentHandler object.
   */
  public AccessionMeetingIntentHandler(EngineContext engineContext)
  {
    // Intents are handled on the meeting looper, not the caller's thread.
    super(engineContext.getMeetingLooper(), engineContext);
  }

  /**
   * Forward intent to correct method on the meeting processor.
   */
  @Override
  protected void onHandleIntent(@NonNull Intent intent, int startId)
  {
    String action = intent.getAction();

    AccessionMeetingProcessor processor = context.getAccessionMeetingProcessor();

    sLog.i("onHandleIntent with action ", action, " and processor ", processor);

    if (processor == null)
    {
      // We don't have access to any processor. Tell the caller.
      ResultReceiver receiver = intent.getParcelableExtra("receiver");
      sLog.w("No processor to handle request - pass failure to " + receiver);

      if (receiver != null)
      {
        // The code is the ordinal of the Result, which the receiver must map back.
        receiver.send(AccessionMeetingHandler.Result.FAILURE_NO_PROCESSOR.ordinal(), null);
      }
    }
    else if ("com.cysadex.cp.Gamma.meetingaction.JOIN_NEW_MEETING".equals(action))
    {
      AnalyticsAgent.logEvent("User Joined Meeting", "From", "Meeting ID");

      // Only the join-from-URL and end-meeting actions report a result; the other actions give the
      // caller no callback.
      processor.joinMeetingFromUrl(
          intent.getStringExtra("meeting id"),
          intent.getStringExtra("participant name"),
          new HandlerResultReceiver(intent, action));
    }
    else if ("com.cysadex.cp.Gamma.meetingaction.JOIN_EXISTING_MEETING".equals(action))
    {
      processor.joinExistingMeeting(intent.getStringExtra("meeting id"));
    }
    else if ("com.cysadex.cp.Gamma.meetingaction.REJECT_MEETING".equals(action))
    {
      processor.rejectMeeting(intent.getStringExtra("meeting id"));
    }
    else if ("com.cysadex.cp.Gamma.meetingaction.RETURN_TO_MEETING".equals(action))
    {
      processor.returnToMeeting();
    }
    else if ("com.cysadex.cp.Gamma.meetingaction.END_CURRENT_MEETING".equals(action))
    {
      processor.endCurrentMeeting(new HandlerResultReceiver(intent, action));
    }
    else if ("com.cysadex.cp.Gamma.meeting.action.BROADCAST_CURRENT_VALUES".equals(action))
    {
      processor.broadcastMeetingValues(intent.getStringExtra("meeting id"));
    }
    else if ("com.cysadex.cp.Gamma.meeting.action.CANCEL_MEETING".equals(action))
    {
      processor.cancelMeeting(intent.getStringExtra("meeting id"));
    }
    else
    {
      sLog.w("Unexpected meeting action: ", action);
    }
  }

  /**
   * Result receiver to hold values on the Intent and Action to
   * return the processor to the caller
   */
  private static class HandlerResultReceiver implements AccessionMeetingHandler
  {
    /** The intent that we are passing to the processor */
    private final Intent mIntent;

    /** The action of the intent */
    private final String mAction;

    /** Prevent multiple firing of result */
    private boolean mCalled = false;

    /**
     * Constructor for result receiver with information on the intent and action we are trying to process.
     * @param intent the intent we are trying to process
     * @param action the action from the intent
     */
    HandlerResultReceiver(Intent intent, String action)
    {
      mIntent = intent;
      mAction = action;
    }

    /**
     * Actually handles the passing of the result
     * @param result what happened
     */
    @WorkerThread
    @Override
    public void call(Result result)
    {
      // Synchronized so that only the first call sends, even from different threads.
      synchronized (this)
      {
        if (!mCalled)
        {
          ResultReceiver receiver = mIntent.getParcelableExtra("receiver");
          if (receiver != null)
          {
            // Not null here, because the receiver itself was read from these extras. getExtras
            // returns a copy, so adding the action does not change the intent.
            Bundle bundle = mIntent.getExtras();
            bundle.putString("action copy", mAction);
            receiver.send(result.ordinal(), bundle);
          }
          mCalled = true;
        }
      }
    }
  }
}
