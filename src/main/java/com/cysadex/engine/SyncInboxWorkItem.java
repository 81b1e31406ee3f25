/*
 * Work item that fetches the inbox message list by running the sync thread's getMsgListInbox. It
 * always returns 0 flags, and any IOException or VVMException from the fetch propagates to the
 * caller. The constructor passes the sync thread's own mWorkRequestManager to WorkItem.
 */
package com.cysadex.engine;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Retrieve the most recent message list from the server.
 */
final class SyncInboxWorkItem extends WorkItem {

    SyncInboxWorkItem(MailboxSyncThread mailboxSyncThread,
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
        // Carry out a sync of the inbox message list.
        mMailboxSyncThread.getMsgListInbox();
        return 0;
    }

    @Override
    EnumSet<WorkItemCategories> getWorkItemCategories() {
        // Uses the MESSAGES category, the same one claimed by the item that sends message list
        // commands.
        return EnumSet.of(WorkItemCategories.MESSAGES);
    }

}
