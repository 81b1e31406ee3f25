/*
 * Background work item that has the owning mailbox sync thread download message bodies. It belongs
 * to no work item category, and doWork returns 0 after the download returns.
 */
package com.cysadex.engine;

import java.io.IOException;
import java.util.EnumSet;

/**
 * A WorkItem to fetch message content in the background.
 */
final class GetBodiesWorkItem extends WorkItem
{
  GetBodiesWorkItem(MailboxSyncThread thread,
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
    mMailboxSyncThread.downloadMessageBodies();
    return 0;
  }

  @Override
  EnumSet<WorkItemCategories> getWorkItemCategories() {
    // An empty set, so this item is tagged with no category.
    return EnumSet.noneOf(WorkItemCategories.class);
  }
}
