package com.cysadex.im;

import android.os.Handler;
import android.widget.Toast;

import com.cysadex.common.ResourceVariants;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

/**
 * A helper class for the IM Processor - when the connection to the server is lost,
 * this class will handle trying to reconnect at appropriate times
 * 
 * This class keeps track of the number of failed consecutive reconnection attempts,
 * and decides when to reconnect based on that. The first three attempts happen
 * almost immediately; after that each attempt waits 30 seconds longer than the
 * previous one, up to a maximum of 10 minutes.
 */
public class IMRetry implements Runnable
{
    private static final Logger sLog = new Logger(IMRetry.class);

    private final IMProcessor mParent;
    private final ToastDisplayer mToaster;
    private int mNumConsecErrors;
    private boolean mPendingRetry;
    private final Handler mHandler;

    // Number of quick reconnection attempts before backing off
    private static final int NUM_QUICK_RETRIES = 3;

    public IMRetry(IMProcessor imProcessor, ToastDisplayer toaster)
    {
        mParent = imProcessor;
        mToaster = toaster;
        // A Handler built without a Looper binds to the creating thread's Looper, and run()
        // executes on that thread.
        mHandler = new Handler();
    }

    public void onDestroy()
    {
        mHandler.removeCallbacks(this);
    }

    /**
     * Schedules a reconnection to take place if one is not already scheduled, and,
     * if needed, displays a toast to the user, letting them know that we are
     * having issues reconnecting. 
     * 
     * @param shouldNotifyUser - if true, then a toast is shown if enough reconnection
     * attempts have failed in a row.
     */
    public synchronized void onError(boolean shouldNotifyUser)
    {
        // If a reconnection attempt is already pending, we do not need
        // to do anything.
        if (!mPendingRetry)
        {
            // Use the number of consecutive errors we have had to work out how
            // long to wait before reconnecting.
            // Each error beyond the quick retries adds 30 seconds.
            int timer = Math.max(mNumConsecErrors++ - (NUM_QUICK_RETRIES - 1), 0) * 30 * 1000 + 1;
            if (timer > 600000)
            {
                // Maximum timer value is 10 minutes.
                timer = 600000;
            }
            sLog.i("Consec errors ", mNumConsecErrors, " will reconnect in ", timer, "ms");
            mPendingRetry = true;
            mHandler.postDelayed(this, timer);
        }

        // This fires while the count equals NUM_QUICK_RETRIES, which first happens on the third
        // consecutive error.
        if (shouldNotifyUser && mNumConsecErrors == NUM_QUICK_RETRIES)
        {
            mToaster.showToast(ResourceVariants.get(R.string.im_unable_to_contact_server), Toast.LENGTH_LONG);
        }
    }

    /**
     * Reconnect immediately from the failed server connection.
     * If there is a reconnection pending, remove it, and set up
     * a new one that will be run at the earliest opportunity.
     */
    public synchronized void retryImmediate()
    {
        // Removing the callback first leaves exactly one queued run.
        mHandler.removeCallbacks(this);
        mPendingRetry = true;
        mHandler.post(this);
    }

    /**
     * Stops any pending re-try, and resets the consecutive error count to zero.
     */
    public synchronized void stopRetrying()
    {
        mNumConsecErrors = 0;
        mPendingRetry = false;
        mHandler.removeCallbacks(this);
    }

    /**
     * Attempts to reconnect by calling ensureConnected on the IM processor.
     */
    public void run()
    {
        synchronized (this)
        {
            // The flag is cleared before reconnecting so that a later onError can schedule the
            // next attempt. The lock is not held during the reconnection call.
            mPendingRetry = false;
        }
        sLog.i("reconnection attempt");
        mParent.ensureConnected(false, null);
    }
}
