package com.cysadex.calllog;

import android.content.ContentValues;

import com.cysadex.engine.CallListEntry;

import java.util.List;

/**
 * Contract for reading, fetching, clearing and logging the call log entries of one mailbox. Every
 * list operation takes the id of the mailbox it acts on.
 */
public interface CallListInterface
{
    /**
     * This function should be called to add a new calllist entry from a push notification.
     */
    void addEntryToCallList(ContentValues values);

    /**
     * Request the list of call log entries in the database for the specified mailbox.
     * @return the list of call log entries
     */
    List<CallListEntry> getCachedCallList(long mailboxId);

    /**
     * Request the list of call log entries from the Engine in the specified mailbox filtered on type.
     * @return the list of call log entries
     */
    List<CallListEntry> getCallList(long mailboxId, int type);

    // Request the list of call logs entries from the server.
    public void fetchCallListFromServer(long mailboxId);

    /**
     * Clear the list of call log entries in the database.
     */
    public void clearCallList(long mailboxId);

    /**
     * Register and unregister are meant to be called in pairs.
     */
    public void registerCallListObserver();

    public void unregisterCallListObserver();

    // Dump the call list into the log file
    void dumpCallList(long mailboxId);
}
