/*
 * Background work item that fetches the call list. It passes one of two service indication lists
 * from the sync thread to the shared server-fetch logic, and it is tagged CALL_LIST.
 */
package com.cysadex.engine;

import java.util.EnumSet;

/**
 * A WorkItem to fetch the call list in the background
 * 
 */
final class GetCallListWorkItem extends GetStuffFromServerWorkItem
{
  GetCallListWorkItem(MailboxSyncThread thread,
                      EngineContext c,
                      long mailboxId,
                      String mailboxName,
                      String name,
                      long delayInitial,
                      long delaySubsequent)
  {
    // The list is chosen once, at construction, from the stored COS options: isBCMAllowed() true
    // picks the CFS list and false picks the All list. Later changes to the options do not change
    // this instance.
    super(thread, c, mailboxId, mailboxName, name,
        delayInitial, delaySubsequent,
        thread.mWorkRequestManager.getStoredCosOptions().isBCMAllowed() ?
            thread.mCallListSIListCFS : thread.mCallListSIListAll);
  }

  @Override 
  EnumSet<WorkItemCategories> getWorkItemCategories() {
    return EnumSet.of(WorkItemCategories.CALL_LIST);
  }

  @Override 
  void doWorkTrace()
  {
    mMailboxSyncThread.mLog.i("Get call list");
  }
}
