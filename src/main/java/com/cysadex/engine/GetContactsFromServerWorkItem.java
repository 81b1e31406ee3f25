package com.cysadex.engine;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.vm.exceptions.AccountException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;

/**
 * A WorkItem to request up-to-date contacts information from the server.
 */
final class GetContactsFromServerWorkItem extends GetStuffFromServerWorkItem
{
  /**
   * Field initialisers run after the base constructor returns, so this sees the mContext that
   * constructor left.
   */
  private final LocalBroadcastManager mBroadcastManager =
          LocalBroadcastManager.getInstance(mContext);

  GetContactsFromServerWorkItem(MailboxSyncThread thread,
      EngineContext c,
      long mailboxId,
      String mailboxName,
      String name,
      long delayInitial,
      long delaySubsequent,
      ArrayList<ServiceIndication> contactsList)
  {
    super(thread, c, mailboxId, mailboxName,
            name, delayInitial, delaySubsequent, contactsList);
  }

  @Override
  void doWorkTrace()
  {
    mMailboxSyncThread.mLog.i("Get contacts data: ", mList);
  }

  /**
   * Brackets the base download with start and end notices, both keyed by mName. The end notice is
   * sent once the base download has returned or thrown.
   */
  @Override
  long doWork() throws IOException, VVMException
  {
    // Set the in-progress flag while we're performing the download.
    updateInProgressState(true);

    try
    {
      return super.doWork();
    }
    finally
    {
      updateInProgressState(false);
    }
  }

  /**
   * The manager record and the broadcast both use mName, so items with different names are tracked
   * apart. If the manager can't be found, that is logged and the broadcast is still sent.
   */
  private void updateInProgressState(boolean inProgress)
  {
    // Record the in-progress state on the work request manager, if it can be found.
    try
    {
      WorkRequestManager workRequestManager =
              mContext.getMailboxManager().findWorkRequestManager(mMailboxId);
      if (inProgress)
      {
        workRequestManager.addContactSyncWorkItemInProgress(mName);
      }
      else
      {
        workRequestManager.removeContactSyncWorkItemInProgress(mName);
      }
    }
    catch (AccountException E)
    {
      mLog.e("Can't find WorkRequestManager ", E);
    }

    // Send a local broadcast with the in-progress state.
    Intent intent = new Intent("com.cysadex.cp.Gamma.CONTACTS_SYNC_IN_PROGRESS")
            .putExtra("in_progress", inProgress)
            .putExtra("work_item_name", mName);
    // A local broadcast reaches only receivers registered in this process.
    mBroadcastManager.sendBroadcast(intent);
  }

  @Override
  EnumSet<WorkItemCategories> getWorkItemCategories() {
    return EnumSet.of(WorkItemCategories.CONTACTS);
  }
}
