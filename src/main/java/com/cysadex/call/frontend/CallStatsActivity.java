/*
 * Shows a table of media statistics for one call, identified by an integer id in the launching
 * intent, and refreshes it once a second. The activity binds to AccessionService in onStart and
 * unbinds in onStop. When the binder arrives, it looks up the call and starts polling. Each poll
 * copies audio, RTCP and video figures into a fixed name/value table through addStat, hands that
 * table to CallStatsAdapter for display, writes log lines and posts itself again on mHandler; once
 * the call reports no stats, nothing is posted and the activity finishes.
 */
package com.cysadex.call.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.cysadex.call.CallsInterface;
import com.cysadex.common.frontend.AnalysedListActivity;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.CallMediaStats;

/**
 * Acts as its own ServiceConnection, so the same instance is passed to both bindService and
 * unbindService.
 */
public class CallStatsActivity extends AnalysedListActivity implements
  ServiceConnection
{

  /** Millisecs between polling for stats */
  private static final long POLL_TIME = 1000;


  /** The call that this activity is showing statistics for */
  private CallsInterface.Call mCall;

  /** Handler for {@link #mTimerRunnable} */
  private Handler mHandler;

  /**
   * Called by the handler to update the screen and then add this to the handler
   * queue again
   */
  private final Runnable mTimerRunnable = () -> updateStats();

  /**
   * Scratch buffer reused by every addStat call, which appends "name=value, "; it is cleared
   * before each block that gets logged.
   */
  private final StringBuilder mLogString = new StringBuilder();

  /** Our logging instance */
  private static final Logger sLog = new Logger(CallStatsActivity.class);

  /** The call id that this activity was created for */
  private int mCallId;

  /** The adapter for the list adapter */
  private CallStatsAdapter mAdapter;

  /**
   * Rows in mStats. One update fills 134 of them (5 audio rows, 32 for each of four RTCP blocks
   * and 1 video codec row), so the total written must stay at or below this or addStat writes past
   * the array.
   */
  private static final int NUM_STATS = 137;

  /** The stats to be displayed by the activity */
  private String[][] mStats;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The call to show stats about is passed in as "com.cysadex.*.pjsip.CALL_ID"
    mCallId = getIntent().getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", -1);
    mHandler = new Handler();
    mAdapter = new CallStatsAdapter(this);
    setListAdapter(mAdapter);
    if (mStats == null)
    {
      // Each row holds a name in column 0 and its value as text in column 1, the layout
      // CallStatsAdapter reads.
      mStats = new String[NUM_STATS][2];
    }
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    Intent intent = new Intent(this, AccessionService.class);
    // Binding in onStart and unbinding in onStop ties the service connection to the time the
    // activity is visible.
    bindService(intent, this, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    unbindService(this);
  }

  @Override
  public void onServiceConnected(ComponentName className, IBinder binder)
  {
    super.onServiceConnected(className, binder);
    LocalBinderInterface localBinderInterface = (LocalBinderInterface)binder;
    CallsInterface callsInterface = localBinderInterface.getCallsInterface();
    // The call is looked up again on every connection, and the updateStats call here starts the
    // polling loop.
    mCall = callsInterface.getCall(mCallId);
    updateStats();
  }

  @Override
  public void onServiceDisconnected(ComponentName className)
  {
    mCall = null;
    // Dropping the pending poll matters here because updateStats dereferences mCall, which was
    // just set to null.
    mHandler.removeCallbacks(mTimerRunnable);
    super.onServiceDisconnected(className);
  }

  @Override
  protected void onDestroy()
  {
    mCall = null;
    mHandler.removeCallbacks(mTimerRunnable);
    super.onDestroy();
  }

  private void updateStats()
  {
    // Fetch and update the statistics
    sLog.i("updateStats");
    // A null stats result is taken as the end of the call; no further poll is posted, so the loop
    // ends along with the activity.
    CallsInterface.CallStats stats = mCall.getStats();
    if (stats == null)
    {
      // The call has gone away - terminate this activity
      finish();
    }
    else
    {
      mLogString.setLength(0);
      // i is the next free row; addStat and addRTCPStats both return the advanced index, so rows
      // are filled in call order.
      int i = 0;
      i = addStat(i, "Codec", stats.getAudio().mCodecName);
      i = addStat(i, "JB discards", stats.getAudio().jb_discard);
      i = addStat(i, "EC tail", stats.getAudio().ec_farendBufSizeMs);
      // Averages the suppression gain as total over count, with 0 when the count is 0 to avoid
      // dividing by zero; for example, a total of 30 over a count of 3 gives 10.
      i =
        addStat(i, "EC supgain", (stats.getAudio().ec_supGainCount > 0) ? (stats.getAudio().ec_supGainTotal /
                                                                           stats.getAudio().ec_supGainCount)
                                                                       : 0);
      i = addStat(i, "RTT from RR seqno", stats.getAudio().rtt_calculated_via_RR_lastseqno);

      mLogString.setLength(0);
      // The RX and TX blocks each produce one log line holding their 32 name=value pairs, because
      // the buffer is cleared before each block and logged after it.
      i = addRTCPStats(i, "RX ", stats.getAudio().rx);
      sLog.i(mLogString.toString());
      mLogString.setLength(0);
      i = addRTCPStats(i, "TX ", stats.getAudio().tx);
      sLog.i(mLogString.toString());

      i = addStat(i, "Video Codec", stats.getVideo().mCodecName);

      mLogString.setLength(0);
      i = addRTCPStats(i, "Video RX ", stats.getVideo().rx);
      sLog.i(mLogString.toString());
      mLogString.setLength(0);
      i = addRTCPStats(i, "Video TX ", stats.getVideo().tx);
      sLog.i(mLogString.toString());

      mAdapter.setStats(mStats);
      // Repeat in one second
      mHandler.removeCallbacks(mTimerRunnable);
      // Removing any pending run before posting keeps at most one poll queued, even when
      // onServiceConnected calls updateStats again after a reconnect.
      mHandler.postDelayed(mTimerRunnable, POLL_TIME);
    }
  }

  private int addStat(int i, final String n, final int v)
  {
    // The int and float overloads only turn the value into text and hand it to the String version.
    return addStat(i, n, Integer.toString(v));
  }

  private int addStat(int i, final String n, final float v)
  {
    return addStat(i, n, Float.toString(v));
  }

  private int addStat(int i, final String n, final String v)
  {
    mStats[i][0] = n;
    mStats[i][1] = v;
    // Besides filling row i, each stat is appended to the log buffer.
    mLogString.append(n).append("=").append(v).append(", ");
    return i + 1;
  }

  private int addRTCPStats(int i, final String prefix, final CallMediaStats.RTCP rtcp)
  {
    // Appends 32 rows in a fixed order, each name prefixed (for example "RX " or "Video TX "), and
    // returns the index after the last one.
    i = addStat(i, prefix + "Update count", rtcp.update_cnt);
    i = addStat(i, prefix + "Packets received", rtcp.pkt);
    i = addStat(i, prefix + "Bytes received", rtcp.bytes);
    i = addStat(i, prefix + "Discarded packets", rtcp.discard);
    i = addStat(i, prefix + "Lost packets", rtcp.loss);
    i = addStat(i, prefix + "Reordered packets", rtcp.reorder);
    i = addStat(i, prefix + "Duplicate packets", rtcp.dup);
    i = addStat(i, prefix + "Loss period count", rtcp.loss_period.n);
    i = addStat(i, prefix + "Mean loss period", rtcp.loss_period.mean);
    i = addStat(i, prefix + "Min loss period", rtcp.loss_period.min);
    i = addStat(i, prefix + "Max loss period", rtcp.loss_period.max);
    i = addStat(i, prefix + "Last loss period", rtcp.loss_period.last);
    i = addStat(i, prefix + "Mean jitter", rtcp.jitter.mean);
    i = addStat(i, prefix + "Min jitter", rtcp.jitter.min);
    i = addStat(i, prefix + "Max jitter", rtcp.jitter.max);
    i = addStat(i, prefix + "Last jitter", rtcp.jitter.last);
    // Rates and densities are shown as percentages of 255; a raw value of 51 becomes 51 * 100 /
    // 255 = 20.0.
    i = addStat(i, prefix + "Packet loss rate", (rtcp.loss_rate * 100) / 255.0f);
    i = addStat(i, prefix + "Packet discard rate", (rtcp.discard_rate * 100) / 255.0f);
    i = addStat(i, prefix + "RTT", rtcp.rnd_trip_delay);
    i = addStat(i, prefix + "End system delay", rtcp.end_sys_delay);
    i = addStat(i, prefix + "MOS listening", rtcp.mos_lq);
    i = addStat(i, prefix + "MOS conversational", rtcp.mos_cq);
    i = addStat(i, prefix + "JB nominal", rtcp.jb_nom);
    i = addStat(i, prefix + "JB max", rtcp.jb_max);
    i = addStat(i, prefix + "JB abs max", rtcp.jb_abs_max);
    i = addStat(i, prefix + "Burst density", (rtcp.burst_den * 100) / 255.0f);
    i = addStat(i, prefix + "Mean Burst duration", rtcp.burst_dur);
    i = addStat(i, prefix + "Gap density", (rtcp.gap_den * 100) / 255.0f);
    i = addStat(i, prefix + "Mean Gap duration", rtcp.gap_dur);
    i = addStat(i, prefix + "Burst count", rtcp.burst_count);
    i = addStat(i, prefix + "Gap count", rtcp.gap_count);
    i = addStat(i, prefix + "FEC corrected", rtcp.fec_corrected);
    return i;
  }
}
