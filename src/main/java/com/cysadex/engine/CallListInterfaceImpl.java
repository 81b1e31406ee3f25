/*
 * Serves the call list to the UI for each mailbox by delegating to the EngineContext's database
 * and mailbox manager. Reads go through getCallListFromDb, which turns each cursor row into a
 * CallListEntry. getCallList also stores the result on the Mailbox as a cache, which
 * getCachedCallList returns without touching the database. Server refreshes are requested by
 * kicking the mailbox, while clearing and adding entries write to the database directly, and
 * adding also broadcasts a local change.
 */
package com.cysadex.engine;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.calllog.CallListInterface;
import com.cysadex.im.LocalizedPresence;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Implementation of CallListInterface
 */
class CallListInterfaceImpl implements CallListInterface {
    private final EngineContext mContext;
    private static final Logger sLog = new Logger(CallListInterfaceImpl.class);

    /**
     * @param context the EngineContext this object is part of
     */
    CallListInterfaceImpl(EngineContext context) {
        mContext = context;
    }


    @Override
    public void fetchCallListFromServer(long mailboxId) {
        sLog.d("fetchCallListFromServer");
        try {
            // Throws AccountException if there is no account for this mailbox.
            mContext.getMailboxManager().findWorkRequestManager(mailboxId);
            // The two flags are ORed into one mask, so a single kick asks for both the call list
            // fetch and the sending of queued commands; it is reached only when the lookup above
            // did not throw.
            mContext.getMailboxManager().kick(mailboxId, WorkRequestManager.KICK_GET_CALL_LIST | WorkRequestManager.KICK_SEND_COMMANDS);
        } catch (AccountException e) {
            sLog.w("Account does not exists for mailbox ", mailboxId);
        }
    }

    @Override
    public List<CallListEntry> getCallList(long mailboxId, int maxNumEntries) {
        final Mailbox mailbox = mContext.getMailboxManager().getMailbox(mailboxId);
        // Stays null when the mailbox is unknown, so callers get null rather than an empty list.
        List<CallListEntry> callList = null;

        if (mailbox != null) {
            // Reading and storing under the mailbox's lock serializes concurrent loads, so their
            // writes to mCachedCallList cannot interleave.
            synchronized (mailbox.mCachedCallListLock) {
                callList = getCallListFromDb(mailboxId, maxNumEntries);
                // A null database result leaves any earlier cached list in place instead of wiping
                // it.
                if (callList != null) {
                    mailbox.mCachedCallList = callList;
                }
            }
        }

        return callList;
    }

    @Override
    public List<CallListEntry> getCachedCallList(long mailboxId) {
        final Mailbox mailbox = mContext.getMailboxManager().getMailbox(mailboxId);

        List<CallListEntry> cachedCallList = null;
        if (mailbox != null) {
            cachedCallList = mailbox.mCachedCallList;
        }

        // Null if the mailbox is unknown or the call list has not been loaded yet.
        return cachedCallList;
    }

    /**
     * Read the call list in from the database.
     *
     */
    private List<CallListEntry> getCallListFromDb(long mailboxId, int maxNumEntries) {
        List<CallListEntry> callList = null;
        HashMap<String, LocalizedPresence> presenceStates;

        // try-with-resources closes the cursor even if building an entry throws; a null cursor
        // makes the method return null.
        try (Cursor cursor = mContext.getDb().getCallList(mailboxId, maxNumEntries)) {
            if (cursor != null) {
                sLog.i("Loaded call history from database: ", cursor.getCount());
                callList = new ArrayList<>(cursor.getCount());
                // One presence map is shared by every row of this read and passed to fromCursor as
                // its lookup cache; it is dropped once the read ends.
                presenceStates = new HashMap<>();
                while (cursor.moveToNext()) {
                    callList.add(CallListEntry.fromCursor(mContext,
                                                          cursor,
                                                          presenceStates));
                }
                sLog.i("Loaded call history and got presence");
            }
        }

        return callList;
    }

    @Override
    public void clearCallList(long mailboxId) {
        sLog.i("Clear call list for mailbox ", mailboxId);

        // Delete call list items up to the most recent call list start time.
        long deleteTime = mContext.getDb().getMostRecentCallListStartTime(mailboxId);
        // The removal is given only a time, not the mailbox id; the same time is then recorded on
        // the mailbox.
        mContext.getDb().removeOutdatedCallListItems(deleteTime);

        // Remember the delete time for this mailbox.
        mContext.getMailboxManager().getMailbox(mailboxId).updateCallListDeleteTime(mContext.getDb(), deleteTime);
    }

    @Override
    public void addEntryToCallList(ContentValues contentValues) {
        Calendar thirtyDaysAgo = Calendar.getInstance();
        // Keep one year's history
        thirtyDaysAgo.add(Calendar.YEAR, -1);
        long thirtyDaysAgoMsecs = thirtyDaysAgo.getTimeInMillis();
        // Pruning runs before the insert, so the new entry is not removed by this call even if its
        // date is older than the one-year cutoff.
        mContext.getDb().removeOutdatedCallListItems(thirtyDaysAgoMsecs);
        // The single row is wrapped in a set because addCallListEntries takes a collection.
        HashSet<ContentValues> valuesSet = new HashSet<ContentValues>();
        valuesSet.add(contentValues);
        mContext.getDb().addCallListEntries(valuesSet);
        // CALL_LIST_CHANGED goes through LocalBroadcastManager, so only receivers registered in
        // this process get it.
        Intent CallListChangedIntent = new Intent("com.cysadex.cp.Gamma.CALL_LIST_CHANGED");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(CallListChangedIntent);
    }

    @Override
    public void dumpCallList(long mailboxId) {
        // Integer.MAX_VALUE as the limit reads every stored row, and this read does not update the
        // mailbox cache.
        List<CallListEntry> callList = getCallListFromDb(mailboxId, Integer.MAX_VALUE);
        sLog.i("********************* DUMP CALL LOG BEGIN **********************");
        // Locale.ENGLISH keeps the digits and layout of the logged timestamps independent of the
        // device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        if (callList != null) {
            sLog.i("Database Call Log (", callList.size(), " entries)");
            for (CallListEntry entry : callList) {
                sLog.i("  ", entry, "  ", dateFormat.format(entry.date));
            }
        } else {
            sLog.i("Database Call Log is null");
        }
        List<CallListEntry> cachedCallList = getCachedCallList(mailboxId);
        if (cachedCallList != null) {
            sLog.i("Cached Call Log (", cachedCallList.size(), " entries)");
            for (CallListEntry entry : cachedCallList) {
                sLog.i("  ", entry, "  ", dateFormat.format(entry.date));
            }
        } else {
            sLog.i("Cached Call Log is null");
        }
        long mostRecentStartTime = mContext.getDb().getMostRecentCallListStartTime(mailboxId);
        ContentValues mailboxData = mContext.getDb().getMailboxDataContentValues(mailboxId);
        long lastDeleteTime = mailboxData.getAsLong("last_call_list_clear");
        String timeZoneId = mailboxData.getAsString("timezone");
        sLog.i("Most recent start time: ", mostRecentStartTime, ", ", dateFormat.format(mostRecentStartTime));
        sLog.i("Last delete time:       ", lastDeleteTime, ", ", dateFormat.format(lastDeleteTime));
        sLog.i("Subscriber timezone:    ", timeZoneId);
        sLog.i("********************* DUMP CALL LOG END ************************");
    }

    @Override
    public void registerCallListObserver() {

    }

    @Override
    public void unregisterCallListObserver() {

    }
}
