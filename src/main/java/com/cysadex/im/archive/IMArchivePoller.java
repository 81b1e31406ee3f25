package com.cysadex.im.archive;

import android.content.Context;
import android.os.Handler;

import com.cysadex.common.Constants;
import com.cysadex.common.ForegroundTracker;
import com.cysadex.log.Logger;

import java.util.Collection;
import java.util.HashSet;

import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.archive.ArchiveQueryPacket;
import org.koin.java.KoinJavaComponent;

/**
 * Manages the MAM requests being sent, and the archive's currently stored index (the MAM unique
 * ID attribute of the messages in question). When we receive messages, we deem them as relevant
 * to a stored index if we are only talking to one client. While more than one of our own
 * clients is connected, the archive is polled periodically.
 */
public class IMArchivePoller implements ForegroundTracker.ForegroundListener, RosterListener {
    private final Context mContext;
    private final XMPPConnection mConnection;
    private final Handler mHandler;
    private PollingTask mPollingTask;
    private TimeoutTask mTimeoutTask;
    /**
     * Full JIDs of our own clients currently seen online. One entry means archive IDs are stored
     * directly from messages; two or more enables polling.
     */
    private final HashSet<String> mClientJids;
    private String mLastArchiveMessage;
    /**
     * Prevents overlapping queries. It is cleared by queryComplete or by TimeoutTask.
     */
    private boolean mQueryInProgress;
    private final ForegroundTracker foregroundTracker = KoinJavaComponent.get(ForegroundTracker.class);

    // Number of messages to fetch per request
    private static final int RESULT_SET_SIZE = 50;
    // 5 minute polling interval
    private static final int POLLING_INTERVAL = 5 * 60 * 1000;
    // MAM Query timeout. This goes off if we encounter non-MAM servers or higher delays.
    private static final int TIMEOUT_INTERVAL = 60 * 1000;

    private static final Logger sLog = new Logger(IMArchivePoller.class);

    /** 
     * Generate a IMArchivePoller object using the given connection, which must be fully set up
     * before calling this. Registers for roster and foreground changes, loads the stored archive
     * index and sends an initial archive request.
     */
    public IMArchivePoller(Context context, XMPPConnection connection, Handler handler) {
        mClientJids = new HashSet<String>();
        mContext = context;
        mConnection = connection;
        mHandler = handler;
        mConnection.getRoster().addRosterListener(this);
        foregroundTracker.addListener(this);
        // The stored index is loaded before the initial request so that the query starts after it.
        mLastArchiveMessage =
                Constants.getString(context, "com.cysadex.cp.Gamma.LastArchivedMessageReceived");
        sLog.d("IMArchivePoller created and sending initial poll");
        // The initial request skips the gating checks; mClientJids is still empty here, so a gated
        // request would never be sent.
        requestArchive(true);
    }

    /** Request messages currently available in the archive, starting after the stored ID
     *  (mLastArchiveMessage). The request is only made if more than one client is connected,
     *  the app is in the foreground and no query is already in progress.
     */
    public void requestArchive() {
        requestArchive(false);
    }
    
    /**
     * If this is not an initial request then we first check that more than one client is
     * connected, the app is in the foreground and no query is in progress; otherwise we do
     * nothing.
     */
    private void requestArchive(boolean start) {
        boolean foreground = foregroundTracker.isForeground();
        if (!start) {
            // With one client or none, messages arrive directly and their IDs are stored, so there
            // is no need to query.
            if (mClientJids.size() <= 1 || !foreground || mQueryInProgress) {
                sLog.d("Not requesting archive: ", mClientJids, " ", foreground, " ",
                       mQueryInProgress);
                return;
            }
        }

        // On a request we (re-)set the whether a request is in progress variable, stop the poller
        // and cancel any pending timeout.
        mQueryInProgress = true;
        // This cancels any queued poll so that schedulePoll below leaves only one pending.
        stopPoller();
        // The old timeout is cancelled so it cannot clear mQueryInProgress for this new query.
        mHandler.removeCallbacks(mTimeoutTask);

        // Send request and start timeout
        sLog.d("Sending Query for ", RESULT_SET_SIZE, " messages after ID: ",
               mLastArchiveMessage);
        ArchiveQueryPacket queryPacket =
                new ArchiveQueryPacket(mLastArchiveMessage, RESULT_SET_SIZE);
        mConnection.sendPacket(queryPacket);
        mTimeoutTask = new TimeoutTask();
        // TIMEOUT_INTERVAL is 60 * 1000 = 60000 ms. On expiry the flag is only cleared; nothing is
        // resent.
        mHandler.postDelayed(mTimeoutTask, TIMEOUT_INTERVAL);

        // Schedule the next poll
        schedulePoll();
    }
    
    /**
     * Schedules a poll for POLLING_INTERVAL ms in the future
     */
    private void schedulePoll() {
        mPollingTask = new PollingTask();
        // POLLING_INTERVAL is 5 * 60 * 1000 = 300000 ms.
        mHandler.postDelayed(mPollingTask, POLLING_INTERVAL);
    }

    /**
     * If we had some messages then loop and ask for more. Otherwise, just stop, waiting for the
     * Poller to ask us again. Also, set the index to remember next time if required.
     */
    public void queryComplete(String lastMessageId) {
        // The flag is cleared first; otherwise the looping requestArchive below would be refused
        // as already in progress.
        mQueryInProgress = false;

        if (lastMessageId != null) {
            // We got some messages, loop for more
            setLastArchivedMessage(lastMessageId);
            // The follow-up request passes the same checks, so looping stops if the app went to
            // the background or only one client remains.
            requestArchive();
        } else {
            // No messages, we're done, and there isn't even anything to save.
            sLog.d("Query complete, cancelling timeout");
            // The pending poll stays scheduled, so polling continues at the normal interval.
            mHandler.removeCallbacks(mTimeoutTask);
        }
    }

    /**
     * Stores the last archive message to the preferences
     */
    private void setLastArchivedMessage(String lastArchiveMessage) {
        // A null ID never erases the stored index; only clearLastArchivedMessage removes it.
        if (lastArchiveMessage != null) {
            mLastArchiveMessage = lastArchiveMessage;
            Constants.putString(mContext,
                                "com.cysadex.cp.Gamma.LastArchivedMessageReceived",
                                lastArchiveMessage);
        }
    }

    /**
     * Forget the stored archive message, which can result in a great many messages being fetched
     * next time, only really for use at logout.
     */
    public static void clearLastArchivedMessage(Context context) {
        // This is static so it can run when no poller exists.
        Constants.remove(context, "com.cysadex.cp.Gamma.LastArchivedMessageReceived");
    }

    /**
     * Remove all the timers and listeners, when you no longer need the poller object.
     */
    public void stop() {
        stopPoller();
        mConnection.getRoster().removeRosterListener(this);
        foregroundTracker.removeListener(this);
        mHandler.removeCallbacks(mPollingTask);
        mHandler.removeCallbacks(mTimeoutTask);
    }

    /**
     * Tell the Poller that a message has arrived with the given Message ID. The ID is stored for
     * later use only if a single client is connected.
     */
    public void messageWithArchiveIdReceived(String messageId) {
        // With exactly one client this device sees every message, so the latest ID is the resume
        // point. Otherwise the index advances only through query results.
        if (mClientJids.size() == 1) {
            setLastArchivedMessage(messageId);
        }
    }

    // Foreground tracker listener: request on becoming foreground, stop polling in background
    @Override
    public void onBecameForeground() {
        requestArchive();
    }

    @Override
    public void onBecameBackground() {
        // Only the next poll is cancelled; a query already sent and its timeout keep running.
        stopPoller();
    }

    /*
     * Methods from RosterListener
     */
    @Override
    public void presenceChanged(Presence presence) {
        // On presence changes from our own clients, track whether we have gone to having multiple
        // clients (in which case we start polling) or fallen back to one (in which case we stop).
        String from = presence.getFrom();
        // Our own clients are recognised by a prefix match on the stored IM address, which covers
        // each resource suffix.
        String myImAddress = Constants.getString(mContext, "com.cysadex.cp.Gamma.LastLoggedInImAddress");

        if (from == null || myImAddress == null || !from.startsWith(myImAddress)) {
            return;
        }

        // A presence with no mode that isn't available means the client went offline.
        boolean becameOffline =
                (presence.getMode() == null) && !presence.isAvailable();
        sLog.d("Got presence from ", from, ", is offline ", becameOffline);

        if (becameOffline) {
            // remove() is false for an untracked JID, so only a real drop from two clients to one
            // reaches here.
            if (mClientJids.remove(from) && mClientJids.size() == 1) {
                // Back to a single client, stop polling.
                requestArchive();
                stopPoller();
            }
        } else {
            // add() is false for a JID already tracked, so repeated presences do not reschedule.
            // Only the change from one client to two starts polling.
            if (mClientJids.add(from) && mClientJids.size() == 2) {
                // A second client has just arrived, start polling the archive.
                stopPoller();
                schedulePoll();
            }
        }
    }

    /**
     * We don't care about these situations.
     */
    @Override
    public void entriesAdded(Collection<String> addresses) { }

    @Override
    public void entriesDeleted(Collection<String> addresses) { }

    @Override
    public void entriesUpdated(Collection<String> addresses) { }

    private void stopPoller() {
        mHandler.removeCallbacks(mPollingTask);
    }

    /**
     * The polling task for triggering a request once the polling interval has passed
     */
    private class PollingTask implements Runnable {
        @Override
        public void run() {
            // A request that passes the checks schedules the next poll. If the checks refuse, the
            // chain ends until foreground or a new second client restarts it.
            requestArchive();
        }
    }

    /**
     * The timeout task for if we don't hear from the server about the completion of a MAM query,
     * either because the server didn't respond or the reply took too long.
     */
    private class TimeoutTask implements Runnable {
        @Override
        public void run() {
            // This only unblocks the next poll or foreground request; it does not retry the query
            // itself.
            if (mQueryInProgress) {
                sLog.w("Hit timeout on MAM query. Either no response from server or query took too long.");
                mQueryInProgress = false;
            }
        }
    }
}
