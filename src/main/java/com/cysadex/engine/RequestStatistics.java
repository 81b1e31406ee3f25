/*
 * Keeps one request log per mailbox number, each holding the most recent comet request events in a
 * bounded queue. Callers get the shared instance through getRequestStatsInstance and then record
 * events with the onXXX methods. Each event either appends a new entry or reuses the oldest one
 * once 200 are held. toString renders one instance, and dumpAllInstances renders every live
 * instance. The instance table and each entry queue are guarded by their own locks.
 */
package com.cysadex.engine;

import com.cysadex.log.Logger;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps statistics for comet requests, using a ring buffer.
 */
public class RequestStatistics
{
    /** How many entries to store. One line per entry, so 200 entries means 200 lines */
    static final int MAX_ENTRIES = 200;

    /** Only created once per mailbox */
    private static final Map<String, RequestStatistics> sInstances;

    static
    {
        // Weak keys let the table drop a mailbox's statistics once its key string is no longer
        // referenced elsewhere. The synchronized wrapper guards single operations, but iteration
        // still needs an explicit lock, as in dumpAllInstances.
        sInstances = Collections.synchronizedMap(new WeakHashMap<String, RequestStatistics>());
    }

    private static final Logger sLog = new Logger(RequestStatistics.class);

    private final ArrayDeque<RequestEntry> mEntries = new ArrayDeque<>();
    private final String mMailboxNumber;

    private RequestStatistics(String mailboxNumber)
    {
        mMailboxNumber = mailboxNumber;
        sInstances.put(mMailboxNumber, this);
    }

    /**
     * Class-level synchronization makes the lookup-then-create step atomic, so concurrent callers
     * for the same mailbox number get one shared instance.
     */
    public static synchronized RequestStatistics getRequestStatsInstance(String mailboxNumber)
    {
        RequestStatistics requestStats = sInstances.get(mailboxNumber);
        if (requestStats == null)
        {
            requestStats = new RequestStatistics(mailboxNumber);
            sInstances.put(mailboxNumber, requestStats);
        }

        return requestStats;
    }

    public void onStartRequest(long since)
    {
        sLog.d("onStartRequest");
        // Only START entries carry a value in the duration field, namely the caller's "since"
        // argument. Every other event stores 0.
        insertOrRecycleEntry().setUp(EntryType.START, since, null);
    }

    public void onSuccessGotEvents()
    {
        sLog.d("onSuccessGotEvents");
        insertOrRecycleEntry().setUp(EntryType.SUCCESS_GOT_EVENTS, 0, null);
    }

    public void onSuccessNoEvents()
    {
        sLog.d("onSuccessNoEvents");
        insertOrRecycleEntry().setUp(EntryType.SUCCESS_NO_EVENTS, 0, null);
    }

    public void onSocketTimeout()
    {
        sLog.d("onFailure");
        insertOrRecycleEntry().setUp(EntryType.FAILED, 0, null);

    }

    public void onLastRequestTooOld()
    {
        sLog.d("onLastRequestTooOld");
        insertOrRecycleEntry().setUp(EntryType.TOO_OLD, 0, null);

    }

    public void onException(Throwable t)
    {
        sLog.d("onException");
        // Only the exception's class is kept, not the Throwable itself, so a logged entry holds no
        // reference to the exception or its stack.
        insertOrRecycleEntry().setUp(EntryType.EXCEPTION, 0, t.getClass());
    }

    /**
     * @return Either a brand new entry or a recycled one
     */
    private RequestEntry insertOrRecycleEntry()
    {
        RequestEntry entry;

        synchronized (mEntries)
        {
            // The queue never exceeds MAX_ENTRIES. With 200 entries held, the next event removes
            // the first (oldest) entry and re-adds it at the tail, so the size stays at 200 and no
            // new object is allocated.
            if (mEntries.size() >= MAX_ENTRIES)
            {
                if (sLog.isLoggingVerbose())
                {
                    sLog.v("Recycling oldest entry");
                }
                // Entries are full, so recycle the oldest entry
                entry = mEntries.removeFirst();
            }
            else
            {
                if (sLog.isLoggingVerbose())
                {
                    sLog.v("Entries not full, adding one");
                }
                entry = new RequestEntry();
            }

            // The chosen entry goes to the tail while the lock is still held, which keeps the
            // queue ordered oldest-first. The caller fills it in with setUp after the lock is
            // released.
            mEntries.add(entry);
        }

        return entry;
    }

    /**
     * @return A string containing a summary of all the current instances
     */
    public static String dumpAllInstances()
    {
        StringBuilder sb = new StringBuilder();
        // Iterating the values view of a synchronized map requires holding the map's own lock.
        synchronized (sInstances)
        {
            for (RequestStatistics requestStatsInstance : sInstances.values())
            {
                if (requestStatsInstance != null)
                {
                    sb.append(requestStatsInstance.toString());
                    sb.append('\n');
                }
            }
        }

        return sb.toString();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Comet request stats for " + mMailboxNumber + ":\n");

        synchronized (mEntries) {
            // Entries print oldest first, in insertion order.
            for (RequestEntry entry : mEntries) {
                sb.append(entry.toString());
                sb.append('\n');
            }
        }

        return sb.toString();
    }

    private enum EntryType
    {
        SUCCESS_GOT_EVENTS,
        FAILED,
        START,
        TOO_OLD,
        SUCCESS_NO_EVENTS,
        EXCEPTION
    }

    public static class RequestEntry
    {
        private long mTimestamp;
        private EntryType mResult;
        private long mDuration;
        private Class<?> mClass;

        public void setUp(EntryType result, long duration, Class<?> cls)
        {
            // The timestamp is taken when the entry is set up, not when its object was created, so
            // recycled entries show the time of their newest event.
            mTimestamp = System.currentTimeMillis();
            mResult = result;
            mDuration = duration;
            mClass = cls;
        }

        @Override
        public String toString()
        {
            String className = (mClass == null) ? "null" : mClass.getName();
            // Produces lines such as "<millis> START, Duration=<since>, Class=null".
            return (mTimestamp + " " + mResult + ", Duration=" + mDuration + ", Class="
                    + className);
        }
    }
}
