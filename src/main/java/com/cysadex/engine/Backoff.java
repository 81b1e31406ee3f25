package com.cysadex.engine;

import com.cysadex.log.Logger;

/**
 * Utility for exponential backoff retry.
 */
public class Backoff {
    private final int mMaxFailures;
    private final int mMaxDoubles;
    private final int mInitialSleep;
    private final int mSoftFailuresPerHardFailure;
    private int mSoftFailures;
    private int mFailCount;
    private String mLastFailureDescription;
    private boolean mSleepDone;
    private static final Logger sLog = new Logger(Backoff.class);
    private boolean mLastFailureShouldRaiseError;

    Backoff()
    {
        mMaxFailures = 10;
        mMaxDoubles = 5;
        mInitialSleep = 30000;
        mSoftFailuresPerHardFailure = 5;
    }

    /**
     * Returns 0 once straight after sleepDone(), 0 with no failures, and -1 once failures exceed
     * mMaxFailures. Otherwise the delay doubles per failure: 1 → 30000, 2 → 60000, 3 → 120000, 5
     * through 10 → 480000.
     */
    public long getDelay()
    {
        // The sleep-done flag is consumed by this call, so only the next call returns 0. The
        // failure count is left as it is.
        if (mSleepDone) {
            mSleepDone = false;
            return 0;
        }

        if (mFailCount == 0) {
            return 0;
        }

        // -1 tells the caller to stop retrying. Only noteSuccess() clears the count.
        if (mFailCount > mMaxFailures) {
            return -1;
        }

        // Capping at mMaxDoubles stops the growth at 30000 * 2^4 = 480000.
        int noOfIntervals =
            (mFailCount > mMaxDoubles ? mMaxDoubles : mFailCount) - 1;

        return mInitialSleep * (1 << noOfIntervals);
    }

    public void noteFailure(String instigator)
    {
        mFailCount++;
        sLog.w("increment failure count");
        mLastFailureDescription = instigator;
        // Every hard failure re-arms error raising. Callers that want it quiet must clear it with
        // the setter afterwards.
        mLastFailureShouldRaiseError = true;
    }

    public void setLastFailureShouldRaiseError(boolean shouldRaiseError) {
        mLastFailureShouldRaiseError = shouldRaiseError;
    }

    public boolean isLastFailureShouldRaiseError() {
        return mLastFailureShouldRaiseError;
    }

    public void noteSuccess()
    {
        sLog.d("noteSuccess");
        if (mFailCount > 0) {
            sLog.w("reset failure count");
        }
        mFailCount = 0;
        mSoftFailures = 0;
    }

    public void sleepDone()
    {
        sLog.d("sleepDone");
        mSleepDone = true;
    }

    /**
     * Function to support a 'soft' backoff, i.e. when we shouldn't get on with
     * our work but we don't want any of the associated error reporting.
     *
     * To ensure we don't end up trying forever on hard failures that we might
     * otherwise not detect, we make it so that (by default) every 5 soft
     * backoffs constitutes a hard backoff for itself.  Once this limit is
     * reached we call noteFailure, which will increment mFailCount.
     */
    public void noteSoftFailure(String instigator)
    {
        sLog.d("Bumping soft backoff count");
        mSoftFailures++;

        if (mSoftFailures >= mSoftFailuresPerHardFailure) {
            sLog.w("Too many soft backoffs, bumping the real backoff count");
            noteFailure(instigator);
            // The counter restarts, so every fifth soft failure adds exactly one hard failure.
            mSoftFailures = 0;
        }
    }

    public String getLastFailureDescription()
    {
        return mLastFailureDescription;
    }
}
