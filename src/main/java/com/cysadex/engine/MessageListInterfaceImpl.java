package com.cysadex.engine;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.common.Constants;
import com.cysadex.log.Logger;
import com.cysadex.vm.cache.Cache;
import com.cysadex.vm.cache.Caches;
import com.cysadex.vm.cache.Fax;
import com.cysadex.vm.cache.WavMessageBody;
import com.cysadex.vm.exceptions.AccountException;

/**
 * Each change is written to the database first, then the mailbox manager is kicked, then a
 * list-changed broadcast goes out. That way anything reacting to the broadcast reads the updated
 * rows. Disk file work runs on the engine executor, off the caller's thread.
 */
class MessageListInterfaceImpl implements MessageListInterface
{
    private static final Logger sLog = new Logger(MessageListInterfaceImpl.class);

    // The context passed in at creation
    private final EngineContext mContext;

    MessageListInterfaceImpl(EngineContext ctx)
    {
        mContext = ctx;
    }

    /**
     * Only logs; authentication is never forced from here.
     */
    public void forceAuthentication(long mailboxId)
    {
        sLog.d("forceAuthentication");
        // No-op
    }

    /*
     * Mark a message as read or unread
     */
    public void markMsgAsRead(long mailboxId, int type, long messageId, boolean state)
    {
        sLog.d("Mark message ", messageId, " as read: ", state);

        ContentValues values = new ContentValues();
        // Read state is stored as 1 or 0, and client_changed_read is set on every local change,
        // whichever way it goes.
        values.put("read", state ? 1 : 0);
        values.put("client_changed_read", 1);

        mContext.getDb().updateMessage(messageId, values);
        mContext.getMailboxManager().kick(mailboxId, WorkRequestManager.KICK_SEND_COMMANDS);
        notifyMsgListUpdate(mailboxId, type);

        // Log the analytics event
        AnalyticsAgent.logEvent("VM mark (un)read",
                                getAnalyticsParamsForMessage(messageId));
    }

    /**
     * Gets an AnalyticsParams object with information about the given message.
     *
     * @param messageId the message id of the message
     * @return an instance of AnalyticsParams containing the message data
     */
    private AnalyticsParams getAnalyticsParamsForMessage(long messageId)
    {
        // Returns empty params when the cursor is null or has no rows; the cursor is always
        // closed.
        sLog.d("getAnalyticsParamsForMessage");
        AnalyticsParams params = new AnalyticsParams();
        Cursor cursor = mContext.getDb().getMessage(messageId);
        if (cursor != null)
        {
            try
            {
                if (cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    params = AnalyticsUtils.getParamsForMessage(cursor);
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return params;
    }

    /*
     * Record the read state of all inbox messages in a mailbox as read
     */
    public void markAllMsgsAsRead(long mailboxId)
    {
        sLog.d("Mark all messages in ", mailboxId, "as read");
        ContentValues values = new ContentValues();
        values.put("read", 1);
        values.put("client_changed_read", 1);
        // Only folder 1 is updated, so messages in other folders keep their read state.
        mContext.getDb().updateAllMessages(mailboxId, 1, values);
        mContext.getMailboxManager().kick(mailboxId, WorkRequestManager.KICK_SEND_COMMANDS);
        notifyMsgListUpdate(mailboxId, 1);

        // Log the analytics event
        AnalyticsAgent.logEvent("VM mark all (un)read");
    }

    /*
     * Record in the VMaM database that this message has been recently deleted on
     * this device. Add work to the database to notify the server of this change, and
     * schedule that work for execution as soon as possible.
     */
    public void deleteMsg(long mailboxId, int type, long messageId)
    {
        sLog.i("Delete message ", messageId);

        // The row is marked deleted and body_downloaded is cleared in the same update as the file
        // removal below.
        ContentValues values = createDeletionValues();
        mContext.getDb().updateMessage(messageId, values);
        // Queues the removal and returns at once, so the files may still exist when the broadcast
        // below is sent.
        this.deleteMessageFile(mailboxId, messageId);
        mContext.getMailboxManager().kick(mailboxId, WorkRequestManager.KICK_SEND_COMMANDS);
        notifyMsgListUpdate(mailboxId, type);

        // Log the analytics event
        AnalyticsParams params = getAnalyticsParamsForMessage(messageId);
        // Unlike other operations delete does not care whether the message has
        // been permanently deleted or not.
        params.remove("DeletedStatus");
        String event;
        // Only type 1 counts as a normal delete; any other type is logged as permanent.
        if (type == 1)
        {
            event = "VM deleted";
        }
        else
        {
            event = "VM deleted permanently";
        }
        AnalyticsAgent.logEvent(event, params);
    }

    /**
     * Returns the data stored in the database about this mailbox.
     */
    private ContentValues getMailboxData(long mailboxId)
    {
        return mContext.getDb().getMailboxDataContentValues(mailboxId);
    }

    /**
     * Deletes any downloaded file on disk corresponding to this message ID.
     */
    @Override
    public void deleteMessageFile(final long mailboxId, final long messageId)
    {
        // Creates the cache if none exists, then removes both the true and false variants of the
        // message's cached files.
        mContext.getExecutorService().execute(() ->
        {
            sLog.d("Deleting file on disk");
            Cache messageCache = mContext.getCaches().findOrCreateCache(mailboxId);
            messageCache.deleteCachedFiles(messageId, true);
            messageCache.deleteCachedFiles(messageId, false);
        });
    }

    /**
     * Returns a ContentValues object representing the field changes which mark a message as deleted.
     */
    private ContentValues createDeletionValues()
    {
        // Capacity 2 matches the two fields put.
        ContentValues values = new ContentValues(2);
        values.put("deleted", 1);
        values.put("body_downloaded", 0);
        return values;
    }

    /*
     * Delete all messages in a mailbox and message type.
     */
    public void deleteAllMsgs(long mailboxId, int type)
    {
        sLog.i("Delete all messages ", mailboxId, " folder ", type);

        // Make a Content Values table, containing the fields that have changed.
        // When you use this to update, _only_ these fields will be updated.
        ContentValues values = createDeletionValues();

        // Mark the messages for the relevant <tt>mailbox</tt> and
        // <tt>message type</tt> as deleted. Ask VMaM to update the server.
        mContext.getDb().updateAllMessages(mailboxId, type, values);

        // Mark any downloaded files as deleted
        resolveMailbox(mailboxId);

        // Kicked after the database update so the queued work sees every message already marked
        // deleted.
        mContext.getMailboxManager().kick(mailboxId, WorkRequestManager.KICK_SEND_COMMANDS);

        notifyMsgListUpdate(mailboxId, type);

        // Log the analytics event
        String event;
        // Same rule as deleteMsg: type 1 is a normal delete, anything else is permanent.
        if (type == 1)
        {
            event = "VM deleted all";
        }
        else
        {
            event = "VM deleted all permanently";
        }
        AnalyticsAgent.logEvent(event);
    }

    /**
     * Reconciles deletions in the given mailbox - i.e. updates any messages already deleted
     * server side to make sure their bodies aren't on disk.
     */
    private void resolveMailbox(final long mailboxId)
    {
        sLog.d("Resolving mailbox: ", mailboxId);
        mContext.getExecutorService().execute(() ->
        {
            sLog.d("Resolving mailbox ", mailboxId);
            // Uses findCache rather than findOrCreateCache, so a mailbox with no cache is skipped
            // instead of getting a new empty one.
            Cache messageCache = mContext.getCaches().findCache(mailboxId);
            if (messageCache != null)
            {
                messageCache.reconcileDeletedFiles();
            }
        });
    }

    /*
     * Record in the VMaM database that this message has been undeleted. Add
     * work to the phone database to notify the server of this change. Schedule
     * that work for execution as soon as possible.
     */
    public void undeleteMsg(long mailboxId, long messageId)
    {
        sLog.i("Undelete message ", messageId);

        // Done before the update, so a later refresh is not held back by the one-minute rule in
        // refreshMsgList.
        resetLastMailboxSyncTime(mailboxId);

        ContentValues values = createUndeleteValues();

        mContext.getDb().updateMessage(messageId, values);
        // Cached files are removed on undelete too, and body_downloaded is cleared as on delete.
        this.deleteMessageFile(mailboxId, messageId);
        mContext.getMailboxManager().kick(mailboxId, WorkRequestManager.KICK_SEND_COMMANDS);
        // Always notifies folder 2, the deleted folder the message came from.
        notifyMsgListUpdate(mailboxId, 2);

        // Log the analytics event
        AnalyticsParams params = getAnalyticsParamsForMessage(messageId);
        // Unlike other operations undelete does not care whether the message
        // has been permanently deleted or not.
        params.remove("DeletedStatus");
        AnalyticsAgent.logEvent("VM restored", params);
    }

    /**
     * Returns a ContentValues object representing the field changes which mark a message as undeleted.
     */
    private ContentValues createUndeleteValues()
    {
        // Sets "undeleted" without touching "deleted"; both flags stay on the row for the update
        // to act on.
        ContentValues values = new ContentValues();
        values.put("undeleted", 1);
        values.put("body_downloaded", 0);
        return values;
    }


    /*
     * Undelete all previously deleted message
     */
    public void undeleteAllMsgs(long mailboxId)
    {
        sLog.i("Undelete All messages ", mailboxId);

        resetLastMailboxSyncTime(mailboxId);

        ContentValues values = createUndeleteValues();

        // Only messages in folder 2 are restored.
        mContext.getDb().updateAllMessages(mailboxId, 2, values);

        // Mark any downloaded files as deleted
        resolveMailbox(mailboxId);
        mContext.getMailboxManager().kick(mailboxId, WorkRequestManager.KICK_SEND_COMMANDS);
        notifyMsgListUpdate(mailboxId, 2);

        // Log the analytics event
        AnalyticsAgent.logEvent("VM restored all");
    }

    /*
     * Reset the last mailbox sync time for the given mailbox if auto sync is off.
     */
    private void resetLastMailboxSyncTime(long mailboxId)
    {
        sLog.d("resetLastMailboxSyncTime");
        try
        {
            WorkRequestManager wrm =
                    mContext.getMailboxManager()
                            .findWorkRequestManager(mailboxId);
            // The sync time is reset only when auto sync is off for folder 1. A missing account or
            // mailbox is logged, not thrown.
            if (!wrm.mMainWorkThread.isAutoSyncEnabled(1))
            {
                sLog.d("COMET is off; reset last inbox sync time");

                Mailbox mailbox = mContext.getMailboxManager().getMailbox(mailboxId);
                if (mailbox != null)
                {
                    mailbox.resetSyncTime(mContext.getDb());
                }
                else
                {
                    sLog.e("Unable to reset last mailbox sync time");
                }
            }
        }
        catch (AccountException e)
        {
            sLog.e("Unable to reset last mailbox sync time");
        }
    }

    // Initiate a message list fetch on the server
    public void refreshMsgList(long mailboxId, int type, boolean forceRefresh)
    {
        sLog.d("refreshMsgList");
        try
        {
            int workType;

            CosOptions cosOptions = mContext.getMailboxManager().getCosOptions(mailboxId);

            if (type == 1 && cosOptions.isVoicemailAllowed())
            {
                sLog.d("Want inbox data");

                WorkRequestManager wrm = mContext.getMailboxManager()
                                                 .findWorkRequestManager(mailboxId);
                ContentValues mailboxData = getMailboxData(mailboxId);
                Long lastmailboxsynctime = mailboxData.getAsLong("last_mailbox_sync");
                // Example: with the last sync at 1,000,000 ms, the list is requested only once the
                // clock passes 1,060,000. Exactly 1,060,000 still waits.
                boolean autoSyncEnabled = wrm.mMainWorkThread.isAutoSyncEnabled(1);

                // Only fetch the list if forced, or if auto sync is off and the
                // last sync is more than a minute old
                boolean can_request_list =
                        forceRefresh ||
                        (!autoSyncEnabled &&
                         mContext.currentTimeMillis() > lastmailboxsynctime + 60000L);

                if (can_request_list)
                {
                    sLog.d("Inbox is old, get inbox data");
                    workType = WorkRequestManager.KICK_SEND_COMMANDS | WorkRequestManager.KICK_GET_INBOX;
                }
                else
                {
                    // let's wait - get work will notify the user interface
                    Intent i = new Intent("com.cysadex.cp.Gamma.MESSAGE_LIST_CHANGED");
                    // When no fetch is due, the broadcast still tells the UI to reload from the
                    // database.
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
                    workType = WorkRequestManager.KICK_SEND_COMMANDS;
                }
            }
            else
            {
                sLog.d("get trash data");
                workType = WorkRequestManager.KICK_SEND_COMMANDS | WorkRequestManager.KICK_GET_TRASH;
            }
            // Schedule that work for execution as soon as possible.
            mContext.getMailboxManager().kick(mailboxId, workType);
        }
        catch (AccountException ae)
        {
            // If the account is missing, nothing is kicked.
            sLog.w("Account does not exists for mailbox ", mailboxId);
        }
    }

    public Cursor getMessageList(long mailboxId, int type)
    {
        return mContext.getDb().getMessageList(mailboxId, type);
    }

    public Cursor getInboxMessages(long mailboxId)
    {
        return getMessageList(mailboxId, 1);
    }

    public Cursor getDeletedMessages(long mailboxId)
    {
        return getMessageList(mailboxId, 2);
    }

    public Cursor getVoicemailMessages(long mailboxId)
    {
        // Passes the same arguments as getFaxMessages, but to the "without type" query instead of
        // the "with type" one.
        return mContext.getDb().getMessageListWithoutType(mailboxId,
                                                          1,
                                                          2);
    }

    public Cursor getFaxMessages(long mailboxId)
    {
        return mContext.getDb().getMessageListWithType(mailboxId,
                                                       1,
                                                       2);
    }

    /**
     * Returns a cursor containing all message headers for this message id.
     */
    public Cursor getMessage(long messageId)
    {
        sLog.d("Retrieving message with id ", messageId);
        return mContext.getDb().getMessage(messageId);
    }

    /**
     * Set the message list displayed to the user.
     *
     * @param mailboxId - mailbox for which messages should be retrieved
     * @param folderId - Whether messages should be drawn from the
     * inbox or from the deleted messages directory
     */
    public void setVisibleMailbox(long mailboxId, int folderId, boolean visible)
    {
        // The current mailbox is recorded only when made visible; hiding one leaves it in place.
        // The broadcast is also sent only on the visible case.
        sLog.i("Set mailbox ", mailboxId, " for folder ", folderId, " to be visible: ", visible);

        // Only store the current mailbox when the mailbox is viewable
        if (visible)
        {
            sLog.d("Is visible first");

            // Set the currently visible mailbox, so we can show the correct UI when the app
            // is next opened.
            mContext.getDb().setCurrentMailbox(mailboxId);
        }
        mContext.getDb().setVisibleMailbox(mailboxId, folderId, visible);
        if (visible)
        {
            sLog.d("Is visible second");
            notifyMsgListUpdate(mailboxId, folderId);
        }
    }

    /**
     * Get the group of recipients for a user's report
     *
     * @return cursor pointing to recipient rows
     */
    public Cursor getReportRecipients(long mailboxId)
    {
        return mContext.getDb().getMsgRecipients(mailboxId);
    }

    /**
     * Get a wav message body (only works if message is already downloading)
     *
     * @param msgId ID of the message whose body we want to download
     * @return The body of the message, or null if not yet available
     */
    public WavMessageBody getWavMessageBody(long mailboxId, long msgId)
    {
        sLog.d("getWavMessageBody");
        try
        {
            Cache messageCache;
            messageCache = mContext.getCaches().findOrCreateCache(mailboxId);

            WavMessageBody body;
            try
            {
                // A ClassCastException means the cached entry is another class. All its files are
                // deleted and the lookup retried once. Any other failure, or a second one, is
                // rethrown as a RuntimeException.
                body = (WavMessageBody) messageCache.getCacheEntry(msgId, false);
            }
            catch (ClassCastException e)
            {
                sLog.i("Video message ",
                       msgId,
                       " body changed class - deleting from cache");
                messageCache.deleteAllCachedFiles(msgId);
                body = (WavMessageBody) messageCache.getCacheEntry(msgId, false);
            }
            return body;
        }
        catch (Exception e)
        {
            sLog.exception("bad message body cached", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Gets a URI pointing at the specified message body, and optionally posts this to
     * the work queue with a higher priority than any other queued requests
     */
    public Uri getMessageBodyUri(long mailboxId, int type, long id, boolean priority)
    {
        sLog.d("getMessageBodyUri");
        return mContext.getMailboxManager().getMessageBodyUri(mailboxId, type, id, priority);
    }

    /**
     * Get a fax message body, or null if not currently available
     *
     * @param msgId ID of the message whose body we want to download
     * @return The body of the message, or null if not yet available
     */
    public Fax getFax(long mailboxId, long msgId)
    {
        try
        {
            Cache messageCache = mContext.getCaches().findOrCreateCache(mailboxId);
            Object o = messageCache.getCacheEntry(msgId, false);
            // Unlike getWavMessageBody, there is no retry; an entry of another class ends in a
            // RuntimeException.
            return (Fax)o;
        }
        catch (Exception e)
        {
            sLog.exception("Failed to retrieve fax: ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Set the priority message for download.
     */
    public void setPriorityMessageForDownload(final long mailboxId,
                                              final long msgId,
                                              final boolean isVideo)
    {
        sLog.i("Setting the priority message to ", msgId);
        // The cache is created if needed and updated even when the mailbox manager is null.
        mContext.getCaches().findOrCreateCache(mailboxId)
                            .onSetPriorityMessage(msgId);
        MailboxManager mailboxManager = mContext.getMailboxManager();
        if (mailboxManager != null)
        {
            mailboxManager.setPriorityMessageForDownload(mailboxId, msgId, isVideo);

        }
    }

    /**
     * Clears the priority message for the given mailbox.
     */
    public void unsetPriorityMessage(long mailboxId)
    {
        // -1 is the clearing value; markNoMessagesInUse passes the same value.
        setPriorityMessageForDownload(mailboxId, -1, false);
        Cache messageCache = mContext.getCaches().findCache(mailboxId);
        if (null != messageCache)
        {
            messageCache.onUnsetPriorityMessage();
        }
    }

    /**
     * Returns the total number of unread messages
     */
    public long getUnreadMessageCount()
    {
        return mContext.getDb().getTotalUnreadCount();
    }

    /**
     * Marks a message as in use. A message which is in use cannot be deleted from disk.
     */
    public void markMessageInUse(long mailboxId, long messageId)
    {
        sLog.d("markMessageInUse");
        // Looks up without creating, so a mailbox with no cache is logged and ignored.
        Cache cache = mContext.getCaches().findCache(mailboxId);
        if (cache == null)
        {
            sLog.w("Unable to find cache for mailbox ID ", mailboxId);
        }
        else
        {
            sLog.d("Mark file as in use for message ", messageId);
            cache.markMessageInUse(messageId);
        }
    }

    /**
     * Declares that no message is in use. The caller has a responsibility to not call this while
     * displaying a message to the user.
     */
    public void markNoMessagesInUse()
    {
        sLog.d("markNoMessagesInUse");
        Caches caches = mContext.getCaches();
        sLog.i("Mark no files as in use, across all caches");
        for (Cache cache : caches.getAllCaches())
        {
            sLog.d("Mark no files in use for cache ", cache);
            // -1 clears the in-use mark in every existing cache.
            cache.markMessageInUse(-1);
        }
    }

    /**
     * Notify the phone user that the message list has changed and they should
     * refresh their display.
     */
    private void notifyMsgListUpdate(long mailboxId, int type)
    {
        Uri uri;

        // Type 1 maps to the inbox URI; any other type maps to trash.
        if (type == 1)
        {
            uri = Constants.INBOX_CONTENT_URI;
        }
        else
        {
            uri = Constants.TRASH_CONTENT_URI;
        }
        uri = ContentUris.withAppendedId(uri, mailboxId);

        Intent i;
        sLog.i("Send EXTRA_SYNC_DONE intent");

        // syncdone is always false here, since these are local changes, not a finished sync.
        i = new Intent("com.cysadex.cp.Gamma.MESSAGES_CHANGED", uri).putExtra("syncdone", false);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }
}
