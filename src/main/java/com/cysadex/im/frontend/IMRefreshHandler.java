package com.cysadex.im.frontend;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cysadex.common.TimeUtils;

/**
 * Used to keep the timestamps displayed in the IM log
 * up to date.
 *
 * Given a TextView (all of the timestamps in the IMLog are TextViews),
 * this will add a Runnable to the main thread that updates its text once
 * the TextView will be out of date.
 *
 * The mNextRefresh value ensures that there is only one pending Runnable
 */
class IMRefreshHandler {
  private final Object mRefreshLock = new Object();
  /**
   * Long.MAX_VALUE means no refresh is pending, so any real refresh time is earlier.
   */
  private long mNextRefresh = Long.MAX_VALUE;
  private final Runnable mRefreshRunnable = new Runnable() {
    @Override
    public void run() {     
      // Guards mNextRefresh, which bindTime reads and writes under the same lock.
      synchronized(mRefreshLock) {
        // By resetting mNextRefresh, we enable IMRefreshHandler to post a new Runnable
        mNextRefresh = Long.MAX_VALUE;
      }
	  // This method is called at the last possible moment to refresh the
	  // timestamps - so in order to guarantee that all timestamps will be
	  // updated, we need to update all of them
      mAdapter.notifyDataSetChanged();
    }
  };

  private final BaseAdapter mAdapter;
  private final Handler mHandler;

  /**
   * Creates an IMRefreshHandler
   * @param adapter Controls the list that needs refreshing
   * @param handler The thread to execute refresh data
   */
  IMRefreshHandler(BaseAdapter adapter, Handler handler) {
	this.mAdapter = adapter;
	this.mHandler = handler;
  }
  
  /**
   * Binds the current TextView with the refresh mechanism
   * @param context App context using the adapter
   * @param messageTime Unixtime ms that the message was sent/received
   * @param view The text view to refresh
   */
  void bindTime(Context context, long messageTime, TextView view) {
	  // This method will format the message time as either a date or a time
	  // depending on how long ago the message was sent
	  long timeToNextUpdate = TimeUtils.formatChatTimeAndSetText(context, messageTime, view);
	  
	  // A non-positive value means the text never needs updating, so nothing is scheduled.
	  if (timeToNextUpdate > 0) {
		// Uses the uptime clock that Handler.postAtTime expects: uptime 10,000 ms with 60,000 ms
		// to go schedules at 70,000.
		long refreshTime = SystemClock.uptimeMillis() + timeToNextUpdate;
		synchronized(mRefreshLock) {
		  if (refreshTime < mNextRefresh) {
			// Update mNextRefresh and schedule a refresh
			mNextRefresh = refreshTime;
			// Removing the later runnable first keeps at most one pending refresh.
			mHandler.removeCallbacks(mRefreshRunnable);
			mHandler.postAtTime(mRefreshRunnable, refreshTime);
		  }
		  // else there is already a Runnable scheduled to refresh before
		  // refreshTime, so we don't need to schedule another one
		}
	  }
	  // else don't refresh it since we don't need to display the relative time
  }
}
