package com.cysadex.engine;

import android.os.SystemClock;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.log.Logger;

import java.io.IOException;

import org.json.JSONObject;

/**
 * This class represents the "baseclass" for work items involving comet requests
 * to the server. We need this class as due to the nature of subscribing for
 * call status (ie. that a subscribed request takes 30s to complete, and any
 * events received in between are lost) we need to be able to make a separate,
 * short unsubscribed request to retrieve the state at a point in time.
 *
 * When we retrieve call status for one purpose (for example, the UI), this
 * thread will do a state-retrieval request if it has been longer than 2s since
 * the last subscribed request.
 *
 * To make this work, we need to affect the behaviour when performing COMET
 * requests. Therefore, we implement a sub-class of WorkItem, CometWorkItem,
 * which will do the tricky logic in its doWork() method, which calls a
 * cometRequest in the session, which generates a request URI for us. For our
 * CallStatus work item, we will provide an implementation for the
 * getEventString() and processEventData to provide the specialities for that
 * particular work item.
 */
abstract class CometWorkItem extends CometSyncWorkItem {

    private final CometRequestDiscovery mRequestDiscovery;

    private final RequestStatistics mCometStats;

    /**
     * Starts false, so the first request is always unsubscribed. It is set true after each request
     * that completes.
     */
    protected boolean mSubscribed;
    private boolean mOutstanding;
    // Use elapsedRealTime to track the last time we did a request, and
    // be interested in the elapsed time since we did the request.
    // Don't use currentTimeMillis, as this can jump forwards or backwards
    // during the request.
    private long mLastGoodRequestTimestamp;

    protected Logger mLog;

    CometWorkItem(MailboxSyncThread mailboxSyncThread, EngineContext context,
            long flag, String name, String shortName, long defaultDelay) {
        super(context, flag, name, shortName,
                defaultDelay, 0, // no retry delay
                mailboxSyncThread, mailboxSyncThread.mWorkRequestManager);

        mLog = new Logger(CometWorkItem.class, mailboxSyncThread.mMailboxNumber);

        mRequestDiscovery = new CometRequestDiscovery(context);

        mCometStats = RequestStatistics.getRequestStatsInstance(name);
    }

    @Override
    long doWork() throws IOException, VVMException {

        if (isThereWorkToDo()) {
            // elapsedRealtime keeps counting in deep sleep, so a gap spent asleep still counts
            // toward the one-minute limit. Before any good request the timestamp is 0, so this is
            // the time since boot.
            long sinceLastRequest = SystemClock.elapsedRealtime() -
                    mLastGoodRequestTimestamp;
            mLog.d("Time since last request: " + sinceLastRequest);

            // If you don't receive an event in a minute with COMET (that is,
            // this corresponds to two timeouts in a row of the backend) then
            // log it as quite pathological, so we can look for such instances
            //
            // Only bother to set this if we have subscribed. If we haven't, it
            // is immaterial what our subscribed flag reports as the request
            // will be unsubscribed
            if (mSubscribed && sinceLastRequest > 60 * 1000) {
                // For example, a subscribed item whose last good request was 61 s ago makes this
                // request unsubscribed and records a soft failure.
                mLog.w("Last request was too long ago, marking unsubscribed");

                mSubscribed = false;

                // Notify the backoff that something has gone wrong -
                // the previous cycle won't have had a noteNetOp() associated
                // with it, so we do a noteSoftFailure so that we start the
                // new trigger after that time.
                mMailboxSyncThread.mBackoff
                        .noteSoftFailure("Resubscribing for COMET");

                mCometStats.onLastRequestTooOld();
                AnalyticsAgent
                        .logServiceEvent("SYS COMET unsubscribed for over 1 minute");
            }

            if (mSubscribed) {
                mLog.d("start of subscribed COMET request");
                // Only subscribed requests are marked outstanding, so isCometUpToDate treats a
                // long-held subscribed request as current.
                mOutstanding = true;
            }

            // This call blocks until the server answers. If it throws, the lines below are skipped
            // and the timestamp and subscribed state keep their old values.
            try {
                mMailboxSyncThread.mSession.cometRequest(this, mSubscribed,
                        mRequestDiscovery, mCometStats,
                        mMailboxSyncThread.mHttpClient);
            } finally {
                mOutstanding = false;
            }
            mLastGoodRequestTimestamp = SystemClock.elapsedRealtime();
            mLog.d("Setting last good request timestamp to "
                    + mLastGoodRequestTimestamp);

            // Every request after one that completes is made subscribed.
            mSubscribed = true;
        }
        // This is called even when there was no work to do.
        return fetchNextWorkFlags();
    }

    /**
     * Returns whether the last comet request was both successful and recent,
     * or a subscribed request is currently outstanding. The definition of
     * recent is a comet request less than 2 seconds ago.
     *
     * @return true only if the above holds
     */
    public boolean isCometUpToDate() {
        mLog.d("isCometUpToDate");
        long now = SystemClock.elapsedRealtime();
        long sinceLastRequest = now - mLastGoodRequestTimestamp;
        mLog.d("Time since last request: " + sinceLastRequest + ". " + now
                + ", " + mLastGoodRequestTimestamp + ". Outstanding: "
                + mOutstanding);

        // Worked: 1500 ms since the last good request gives true, while 2500 ms with nothing
        // outstanding gives false.
        if (sinceLastRequest < 2000 || mOutstanding) {
            mLog.d("call status is up to date");
            return true;
        } else {
            mLog.d("call status out of date");
            return false;
        }
    }

    /**
     * This method should provide what needs to be done after a call status
     * request is performed
     */
    abstract long fetchNextWorkFlags();

    /**
     * This method should return the event string that the request is
     * subscribing for
     *
     * @return a String corresponding to the event that you want to subscribe
     *         for
     */
    abstract String getEventString();

    /**
     * The event string for call status contains a particular instance which is
     * of interest. This method allows for the provision of this information -
     * this default version returns "", thus defaulting to "I want all of the
     * information"
     *
     * @return the instance of the event string which is appropriate
     */
    String fetchSpecifierString() {
        // An empty specifier asks for all instances of the event.
        return "";
    }

    /**
     * For a given JSONData object, what should this work item do with the
     * information?
     *
     * @param jsonData the jsonData to be processed
     */
    void processEventData(JSONObject jsonData, int totalRequests,
            int currentRequestNum) {
    }

    /**
     * Returns true if there is work which needs to be done. Default is that
     * there is always work to do.
     */
    boolean isThereWorkToDo() {
        // Overriding this to return false skips the request but still returns
        // fetchNextWorkFlags().
        return true;
    }

}
