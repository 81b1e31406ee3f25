/*
 * Work item that runs the sync thread's updateTheSettings and then records when that run finished.
 * The timestamp is written only if updateTheSettings returns without throwing, so a failed run
 * keeps the previous time.
 */
package com.cysadex.engine;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Update general settings.
 */
final class UpdateGeneralSettingsWorkItem extends WorkItem {

    UpdateGeneralSettingsWorkItem(MailboxSyncThread mailboxSyncThread,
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
        mMailboxSyncThread.updateTheSettings();
        // The time comes from the context's currentTimeMillis, not directly from the system clock.
        mMailboxSyncThread.mLastUpdateSettingsRetrievalTime =
                                          mMailboxSyncThread.mContext.currentTimeMillis();
        mLog.d("Set mLastUpdateSettingsRetrievalTime to ",
               mMailboxSyncThread.mLastUpdateSettingsRetrievalTime);
        return 0;
    }

    @Override
    EnumSet<WorkItemCategories> getWorkItemCategories() {
        // Unlike the single-category items, this one claims every WorkItemCategories value.
        return EnumSet.allOf(WorkItemCategories.class);
    }
}
