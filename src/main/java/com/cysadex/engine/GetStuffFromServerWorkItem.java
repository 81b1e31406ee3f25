/*
 * Base for work items that fetch a fixed list of service indications. Subclasses supply the list
 * at construction and a trace message, and doWork logs the trace before asking the session for
 * that list over the thread's HTTP client, returning 0.
 */
package com.cysadex.engine;

import java.io.IOException;
import java.util.ArrayList;

abstract class GetStuffFromServerWorkItem extends WorkItem
{
  protected final ArrayList<ServiceIndication> mList;

  GetStuffFromServerWorkItem(MailboxSyncThread thread,
      EngineContext c,
      long mailboxId,
      String mailboxName,
      String name,
      long delayInitial,
      long delaySubsequent,
      ArrayList<ServiceIndication> list)
  {
    super(c, mailboxId, mailboxName, name, delayInitial, delaySubsequent,
          thread, thread.mWorkRequestManager);
    mList = list;
  }

  abstract void doWorkTrace();

  @Override
  long doWork() throws IOException, VVMException
  {
    doWorkTrace();
    mMailboxSyncThread.mSession.getServiceIndications(mList,
        mMailboxSyncThread.mHttpClient);
    return 0;
  }
}
