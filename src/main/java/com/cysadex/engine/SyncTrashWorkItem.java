/*
 * Work item that fetches the trash message list by running the sync thread's getMsgListTrash and
 * returns 0 flags. Any IOException or VVMException from the fetch propagates. The constructor
 * wires in the sync thread's mWorkRequestManager.
 */
package com.cysadex.engine;

import java.io.IOException;
import java.util.EnumSet;

final class SyncTrashWorkItem extends WorkItem {

    SyncTrashWorkItem(MailboxSyncThread mailboxSyncThread,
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
        // Retrieve the trash message list from the server.
        mMailboxSyncThread.getMsgListTrash();
        return 0;
    }

    @Override
    EnumSet<WorkItemCategories> getWorkItemCategories() {
        // Trash syncing sits in its own TRASH category, separate from the MESSAGES category used
        // for the inbox.
        return EnumSet.of(WorkItemCategories.TRASH);
    }
}
