/*
 * Sends every pending message state change to the server in one batch and reports whether a quota
 * check should follow. It first empties the sync thread's shared command list. It then fills the
 * list from database queries for messages to mark read, mark unread, delete, permanently delete
 * and undelete, and posts the list in a single call through the session. The database is told the
 * commands completed only after that post returns normally. The returned flags are 0, or
 * FLAG_GET_QUOTA when the mailbox is full and a delete was queued.
 */
package com.cysadex.engine;

import com.cysadex.engine.notifications.FullIntent;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Send all waiting state updates for Messages.
 */
final class SendMessageListCommandsWorkItem extends WorkItem {

    SendMessageListCommandsWorkItem(MailboxSyncThread mailboxSyncThread,
                                    EngineContext context,
                                    long workItemId,
                                    String workName,
                                    String monitorKey,
                                    long updateMessagesAndTarrifMonitorTime,
                                    long retrySeconds) {
        super(context,
              workItemId,
              workName,
              monitorKey,
              updateMessagesAndTarrifMonitorTime,
              retrySeconds,
              mailboxSyncThread,
              mailboxSyncThread.mWorkRequestManager);
    }

    @Override
    long doWork() throws IOException, VVMException {
        // mMsgListCmds is a field of the sync thread kept across runs, so it is emptied before the
        // five batches below are appended to it.
        mMailboxSyncThread.mMsgListCmds.clear();
        // The same query serves both the read and unread batches: passing true gives the messages
        // to mark as read, and passing false gives those to mark as unread.
        mMailboxSyncThread.mMarkAsRead.addWork(mMailboxSyncThread.mDb.getMessagesToMarkAsRead(mMailboxSyncThread.mMailboxId,
                                                                            true),
                                      mMailboxSyncThread.mMsgListCmds);
        mMailboxSyncThread.mMarkAsUnread.addWork(mMailboxSyncThread.mDb.getMessagesToMarkAsRead(mMailboxSyncThread.mMailboxId,
                                                                            false),
                                      mMailboxSyncThread.mMsgListCmds);
        // The delete and permanent-delete batches differ only in the argument, 1 or 2, passed to
        // getMessagesToDelete.
        mMailboxSyncThread.mToDelete.addWork(mMailboxSyncThread.mDb.getMessagesToDelete(mMailboxSyncThread.mMailboxId,
                                                       1),
                                    mMailboxSyncThread.mMsgListCmds);
        mMailboxSyncThread.mToPermanentDelete.addWork(mMailboxSyncThread.mDb.getMessagesToDelete(mMailboxSyncThread.mMailboxId,
                                                           2),
                                               mMailboxSyncThread.mMsgListCmds);
        mMailboxSyncThread.mToUndelete.addWork(mMailboxSyncThread.mDb.getMessagesToUndelete(mMailboxSyncThread.mMailboxId),
                                      mMailboxSyncThread.mMsgListCmds);

        try {
            // A session expiry here means we can't be sure the server state changes were tracked
            // properly, so replace it with a VVMRequestIncompleteException to force a resync of the lists.
            mMailboxSyncThread.mSession.postServiceIndications(mMailboxSyncThread.mMsgListCmds, mMailboxSyncThread.mHttpClient);
            // This is reached only if the post did not throw. An IOException or any other
            // VVMException skips it and propagates unchanged.
            mMailboxSyncThread.mDb.onCommandsCompleted(mMailboxSyncThread.mMailboxId);
        } catch (VVMSessionExpiredException e) {
            mMailboxSyncThread.mLog.w("Possible session expiry detected while sending commands, resyncing lists");
            // Only a session expiry is converted. OR-ing the two flags asks for both the inbox and
            // trash lists to be fetched again.
            throw new VVMRequestIncompleteException(MailboxSyncThread.FLAG_GET_INBOX | MailboxSyncThread.FLAG_GET_TRASH);
        }

        long flags = 0;
        FullIntent.FullMailbox mailboxIntent =
                (FullIntent.FullMailbox) FullIntent.get().triggered(mMailboxSyncThread.mContext,
                                                                    mMailboxSyncThread.mMailboxId);
        // Whether a delete was queued is read from the batch objects after the post has been sent.
        boolean deletingMsg = mMailboxSyncThread.mToDelete.isWorkToDo() ||
                              mMailboxSyncThread.mToPermanentDelete.isWorkToDo();
        // For example, if triggered returns a FullMailbox and mToDelete has work, FLAG_GET_QUOTA
        // is returned. If no delete is queued, 0 is returned even when the mailbox is full.
        if (mailboxIntent != null && deletingMsg) {
            // We are attempting to delete a message but the mailbox is at capacity
            mMailboxSyncThread.mLog.d("Mailbox is full and we are deleting a message");
            flags = MailboxSyncThread.FLAG_GET_QUOTA;
        }


        return flags;
    }

    @Override
    EnumSet<WorkItemCategories> getWorkItemCategories() {
        return EnumSet.of(WorkItemCategories.MESSAGES);
    }

}
