package com.cysadex.call.frontend;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.widget.TextView;

/**
 * Shows the time since a call connected in a TextView, updated once a second until stopped.
 */
public class CallTimer
{
    private static final long TICK_MS = 1000;

    private final TextView mTextView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mConnectTime = -1;

    private final Runnable mTick = new Runnable()
    {
        @Override
        public void run()
        {
            long elapsedMs = SystemClock.elapsedRealtime() - mConnectTime;
            mTextView.setText(DateUtils.formatElapsedTime(Math.max(0, elapsedMs) / 1000));
            mHandler.postDelayed(this, TICK_MS - (elapsedMs % TICK_MS));
        }
    };

    public CallTimer(TextView textView)
    {
        mTextView = textView;
    }

    /**
     * Starts showing the time since connectTimeElapsedRealtime (a SystemClock.elapsedRealtime
     * value). A call that has not connected (-1) shows no time.
     */
    public void startTimer(long connectTimeElapsedRealtime)
    {
        mHandler.removeCallbacks(mTick);
        mConnectTime = connectTimeElapsedRealtime;
        if (mConnectTime != -1 && mTextView != null)
        {
            mTick.run();
        }
    }

    public void stopTimer()
    {
        mHandler.removeCallbacks(mTick);
    }
}
