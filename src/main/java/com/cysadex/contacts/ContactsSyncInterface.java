/*
 * Declares the contract for a contacts sync backend: starting a sync by account or mailbox id,
 * refreshing a mailbox's contact list, and querying in-progress work items.
 */
package com.cysadex.contacts;

import android.accounts.Account;

import com.cysadex.vm.exceptions.AccountException;

import java.util.Set;

public interface ContactsSyncInterface
{
  Set<String> getContactSyncWorkItemsInProgress(long mailboxId) throws AccountException;

  void triggerContactsSync(Account account, boolean internalSyncRequest);

  void triggerContactsSync(long mailboxId, boolean fullSyncRequired);

  void refreshContactList(long mailboxId, boolean fullSyncRequired);
}
