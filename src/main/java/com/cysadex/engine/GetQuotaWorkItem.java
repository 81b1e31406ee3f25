/*
 * Background work item that requests quota service indications from the server through the sync
 * thread's session. It uses the thread's quota list and HTTP client and has no work item category.
 */
package com.cysadex.engine;

import java.io.IOException;
import java.util.EnumSet;

final class GetQuotaWorkItem extends WorkItem
{
  GetQuotaWorkItem(MailboxSyncThread thread,
                   EngineContext c,
                   long mailboxId,
                   String mailboxName,
                   String name,
                   long delayInitial,
                   long delaySubsequent)
  {
    super(c, mailboxId, mailboxName, name, delayInitial, delaySubsequent,
          thread, thread.mWorkRequestManager);
  }

  @Override
  long doWork() throws IOException, VVMException
  {
    // The session is called directly rather than through GetStuffFromServerWorkItem, so no trace
    // line is logged before the request.
    mMailboxSyncThread.mSession.getServiceIndications(
      mMailboxSyncThread.mGetQuotaInfoList,
      mMailboxSyncThread.mHttpClient);

    return 0;
  }

  @Override
  EnumSet<WorkItemCategories> getWorkItemCategories() {
    return EnumSet.noneOf(WorkItemCategories.class);
  }
}
