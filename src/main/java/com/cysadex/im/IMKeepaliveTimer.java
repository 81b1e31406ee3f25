package com.cysadex.im;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.cysadex.call.SipStore;
import com.cysadex.engine.AccessionService;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PPSData;
import com.cysadex.util.CloseableUtils;

import java.util.Formatter;

public class IMKeepaliveTimer {

  private static final Logger sLog = new Logger(IMKeepaliveTimer.class);

  private final Context mContext;
  private final AlarmManager mAlarmManager;
  /**
   * The same PendingIntent is used to set and to cancel, so cancel removes exactly the alarm set
   * here.
   */
  private final PendingIntent mOperation;
  private boolean mConnected;

  /** Constructor */
  public IMKeepaliveTimer(Context context) {
    mContext = context;
    mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

    // Create a pending intent that will wake the service with the IM wake action.
    mOperation = PendingIntent.getService(context,
                                          0,
                                          new Intent(context, AccessionService.class).setAction("com.cysadex.cp.Gamma.im.action.WAKE"),
                                          0);
  }

  /**
   * Clear the keep-alive mechanism on terminating.
   */
  public void onDestroy() {
    clearTimer();
  }

  /**
   * Stop or re-start the Keep Alive timer when the connection status changes.
   *
   * On losing contact with the server, the keep-alive mechanism is stopped. When we regain contact
   * with the server it is restarted.
   */
  public void onConnected(boolean connected) {
    // If our connection status has changed then update the Keep-Alive mechanism. Otherwise ignore
    // the update as it may be a redundant indication.
    if (connected != mConnected) {
      // mConnected starts false, so the first connected report schedules the timer and repeats of
      // the same state do nothing.
      mConnected = connected;

      if (connected)
      {
        scheduleTimer();
      }
      else
      {
        // On losing contact with the server stop the reconnection timer.
        clearTimer();
      }
    }
  }

  /**
   * Request that the IM Keep Alive mechanism be set/reset.  This is scheduled for sometime in the future.
   */
  public void scheduleTimer() {

    // Get the PPS data from the SIP store
    PPSData pps = SipStore.getInstance(mContext).getPPSData();

    // Derive the required keep-alive interval. This depends on whether we retrieved valid PPS data.
    // On valid PPS we use the registration timeout. On invalid PPS we use a default timeout.
    long wakeTimeout = 0;

    // mRegisterTimeout is in seconds. Values over 60 are cut by 60 so the wake comes before the
    // registration period ends: 3600 gives 3540 s, i.e. 3,540,000 ms. Values of 60 or less are
    // kept, and 0 or no PPS falls back to 600 s.
    if (pps != null)
    {
      // Valid PPS so use relevant registration timeout (reducing by an adjustment period)
      wakeTimeout = (pps.mRegisterTimeout > 60) ?
                    (pps.mRegisterTimeout - 60) : pps.mRegisterTimeout;
    }

    // If either we have an invalid registration timeout or PPS was invalid, use a default timeout
    wakeTimeout = (wakeTimeout == 0) ? 600 : wakeTimeout;

    // Convert from seconds to milliseconds
    wakeTimeout = wakeTimeout * 1000;

    // Schedule the next time this service should be started. If there is already an entry for this
    // then it is replaced.
    long nextTimerSet = SystemClock.elapsedRealtime() + wakeTimeout;
    
    // Wall-clock time is only for the log line. The alarm uses elapsed realtime, which clock
    // changes don't shift.
    long nextTimer = System.currentTimeMillis() + wakeTimeout;
    Formatter formatter = new Formatter();
    // %tF, %tT and %tL print date, time and milliseconds. The formatter is closed once the string
    // is built.
    String s = formatter.format("%tF %tT.%tL", nextTimer, nextTimer, nextTimer).toString();
    CloseableUtils.safeClose(formatter);
    sLog.i("Scheduling IM Keep Alive in: ", wakeTimeout, " at: ", s);
    // Setting with the same PendingIntent replaces any pending alarm, and the WAKEUP type fires
    // even while the device sleeps.
    mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTimerSet, mOperation);

  }
  
  /**
   * Cancel the IM keep-alive re-start timer.
   */
  private void clearTimer() {
    sLog.i("Cancel keep alive timer");
    mAlarmManager.cancel(mOperation);
  }

}
