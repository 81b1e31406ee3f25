/*
 * Background work item that fetches ICM data using the sync thread's ICM service indication list.
 * It skips the fetch when the stored COS options allow neither ICM nor ECM, and it is tagged
 * CALL_MANAGER.
 */
package com.cysadex.engine;

import java.io.InterruptedIOException;
import java.util.EnumSet;

/**
 * A WorkItem to request up-to-date ICM Data information from the server.
 */
final class GetICMDataFromServerWorkItem extends GetStuffFromServerWorkItem
{
  GetICMDataFromServerWorkItem(MailboxSyncThread thread,
      EngineContext c,
      long mailboxId,
      String mailboxName,
      String name,
      long delayInitial,
      long delaySubsequent)
  {
    super(thread, c, mailboxId, mailboxName,
        name, delayInitial, delaySubsequent, thread.mICMDataSIList);
  }

  @Override
  long run(long flags) throws
                       VVMBadCredentialsException,
                       RetryNowException,
                       InterruptedIOException,
                       TryLaterException,
                       ResyncException
  {
      // The fetch is skipped only when both are disallowed; if either ICM or ECM is allowed, the
      // normal run proceeds.
      if (!mMailboxSyncThread.mWorkRequestManager.getStoredCosOptions().isICMAllowed() &&
          !mMailboxSyncThread.mWorkRequestManager.getStoredCosOptions().isECMAllowed())
      {
        // Clears this item's bit from the flags without calling the base run, e.g. flags 0b0110
        // with mFlag 0b0010 returns 0b0100.
        return (flags & ~mFlag);
      }
      else
      {
        return super.run(flags);
      }
  }

  @Override
  void doWorkTrace()
  {
    mMailboxSyncThread.mLog.i("Get ICM data");
  }

  @Override
  EnumSet<WorkItemCategories> getWorkItemCategories() {
    return EnumSet.of(WorkItemCategories.CALL_MANAGER);
  }
}
