package com.cysadex.engine;

import android.database.Cursor;
import android.net.Uri;

import com.cysadex.vm.cache.Fax;
import com.cysadex.vm.cache.WavMessageBody;

/**
 * Interface for MessageList.
 */
public interface MessageListInterface
{
    // If the phone is not authenticated then force the user to reenter the login details.
    // If authenticated do nothing.
    public void forceAuthentication(long mailboxId);

    /**
     * Returns a cursor over the header row for one message; the caller closes it, as
     * getAnalyticsParamsForMessage does with the same database call. The message ID alone selects
     * the row, unlike most methods here, which also take a mailbox ID. In the implementation, type
     * 1 is the inbox folder and type 2 the deleted folder.
     */
    public Cursor getMessage(long msgId);
    
    /*
     * Record the "read" (or "unread") state of a message
     */
    public void markMsgAsRead(long mailboxId, int type, long messageId, boolean state);

    /*
     * Mark all messages in a mailbox and type as read
     */
    public void markAllMsgsAsRead(long mailboxId);

    /*
     * Delete a message
     */
    public void deleteMsg(long mailboxId, int type, long messageId);

    /*
     * Removes any downloaded files for the given message number, on the
     * assumption that the message is about to be deleted
     */
    public void deleteMessageFile(long mailboxId, long messageId);

    /*
     * Delete all messages in a mailbox and message type.
     */
    public void deleteAllMsgs(long mailboxId, int type);

    /*
     * Undelete a previously deleted message
     */
    public void undeleteMsg(long mailboxId, long messageId);

    /*
     * Undelete all previously deleted message
     */
    public void undeleteAllMsgs(long mailboxId);

    // Initiate a message list fetch on the server
    public void refreshMsgList(long mailboxId, int type, boolean forceRefresh);

    // Get message headers for a mailbox and folder
    public Cursor getMessageList(long mailboxId, int type);

    // Get message headers for a mailbox (inbox messages only, i.e. voicemail and fax messages)
    public Cursor getInboxMessages(long mailboxId);

    // Get message headers for a mailbox (deleted messages only)
    public Cursor getDeletedMessages(long mailboxId);

    // Get message headers for a mailbox (voicemail messages only)
    public Cursor getVoicemailMessages(long mailboxId);

    // Get message headers for a mailbox (fax messages only)
    public Cursor getFaxMessages(long mailboxId);

    // Set the to-be-visible mailboxes ID. Messages will be retrieved for
    // these mailboxes.
    public void setVisibleMailbox(long mailboxId, int type, boolean state);

    /**
     * Get the group of recipients for a user's report
     *
     * @return cursor pointing to recipient rows
     */
    public Cursor getReportRecipients(long mailboxId);

    /**
     * Get a wav message body (only works if message is already downloading)
     *
     * @param msgId ID of the message whose body we want to download
     * @return The body of the message, or null if not yet available
     */
    public WavMessageBody getWavMessageBody(long root, long msgId);

    /**
     * Gets a URI pointing at the specified message body, and optionally posts this to
     * the work queue with a higher priority than any other queued requests
     */
    Uri getMessageBodyUri(long mailboxNumber, int type, long id, boolean priority);

    /**
     * Get a fax message body, or null if not currently available
     *
     * @param msgId ID of the message whose body we want to download
     * @return The body of the message, or null if not yet available
     */
    public Fax getFax(long mailboxId, long msgId);

    /**
     * Set the priority message for download.
     */
    public void setPriorityMessageForDownload(long mailboxId, long msgId, boolean isVideo);

    /**
     * Clears the priority message for the given mailbox.
     */
    public void unsetPriorityMessage(long mailboxId);

    /**
     * Returns the total number of unread messages
     */
    public long getUnreadMessageCount();

    /**
     * Marks a message as in use. A message which is in use cannot be deleted from disk.
     */
    public void markMessageInUse(long mailboxId, long msgId);

    /**
     * Declares that no messages are currently in use.
     */
    public void markNoMessagesInUse();
}
