package com.cysadex.engine;

import java.io.IOException;
import java.util.EnumSet;

/**
 * A WorkItem to request session information from the server
 * and report success to any waiting session check callback.
 */
final class GetSessionWorkItem extends GetStuffFromServerWorkItem
{
  // Reference to the object which holds the session checking data
  private final BaseKickData mCheckSessionData =
          mMailboxSyncThread.mWorkRequestManager.mCheckSessionData;

  GetSessionWorkItem(MailboxSyncThread thread,
      EngineContext c,
      long mailboxId,
      String mailboxName,
      String name,
      long delayInitial,
      long delaySubsequent)
  {
    super(thread, c, mailboxId, mailboxName,
        name, delayInitial, delaySubsequent, thread.mSessionSIList);
  }

  /**
   * The callback is told of success only after the base fetch returns without throwing.
   */
  @Override
  public long doWork() throws IOException, VVMException
  {
    long result = super.doWork();
    // Reading, invoking and clearing under the data's lock means a registered callback hears
    // success at most once. The callback is cleared even when none was set.
    synchronized (mCheckSessionData)
    {
      KickData.KickCallback callback = mCheckSessionData.getCallback();
      if (callback != null)
      {
        callback.onSuccess();
      }
      mCheckSessionData.setCallback(null);
    }
    return result;
  }

  @Override
  void doWorkTrace()
  {
    mMailboxSyncThread.mLog.i("Check Session");
  }

  @Override
  EnumSet<WorkItemCategories> getWorkItemCategories() {
    return EnumSet.noneOf(WorkItemCategories.class);
  }
}
