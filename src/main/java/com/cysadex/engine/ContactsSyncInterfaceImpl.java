package com.cysadex.engine;

import android.accounts.Account;

import com.cysadex.contacts.ContactsSyncInterface;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

import java.util.Set;

/**
 * Implementation of the ContactsSyncInterface, meaning that contact syncing can
 * be triggered from the Engine.
 */
class ContactsSyncInterfaceImpl implements ContactsSyncInterface {
    private final EngineContext mContext;
    private static final Logger sLog = new Logger(
                                            ContactsSyncInterfaceImpl.class);

    ContactsSyncInterfaceImpl(EngineContext context) {
        mContext = context;
    }

    /**
     * Trigger a refresh of the contact list from an account by kicking the
     * account's mailbox.
     * 
     * @param account The account whose contacts should be refreshed.
     * @param force if true, will kick the mailbox for a full contacts refresh,
     *            if false, refresh just the contact list
     */
    @Override
    public void triggerContactsSync(Account account, boolean force) {
        // The looked-up id is passed on unchecked; the overload below ignores -1.
        long mailboxId = mContext.getDb().getMailboxId(account.name);
        triggerContactsSync(mailboxId, force);
    }

    /**
     * Trigger a refresh of the contact list from an account by kicking the
     * account's mailbox.
     * 
     * @param mailboxId The mailbox whose contacts should be refreshed.
     * @param force if true, will kick the mailbox for a full contacts refresh,
     *            if false, refresh just the contact list
     */
    @Override
    public void triggerContactsSync(long mailboxId, boolean force) {
        // A mailbox id of -1 does nothing at all.
        if (mailboxId != -1) {
            // In some cases (for example when setting mailbox settings), we
            // want to force the mailbox to be kicked, to check our service
            // settings. If we're not updating the settings, we can use a
            // quicker refresh of just the contact list.
            if (force) {
                // The forced path skips the age and permission checks in refreshContactList.
                mContext.getMailboxManager().kick(mailboxId, WorkRequestManager.KICK_WAKE_COMET | WorkRequestManager.KICK_SEND_CONTACTS);
            } else {
                // Passing true sets both flag groups whatever the update times are, but a mailbox
                // without contacts permission is still skipped.
                refreshContactList(mailboxId, true);
            }
        }
    }

    /**
     * Trigger a refresh of the contact list from an account if it is out-of-date.
     *
     * @param mailboxId The account whose contacts should be refreshed.
     * @param isContactSyncOnlyEnabled If true then the mailbox is always kicked
     * for both the contacts and presence refresh and the full contacts refresh.
     */
    @Override
    public void refreshContactList(long mailboxId, boolean isContactSyncOnlyEnabled) {
        sLog.d("refreshContactList");
        // If the mailbox does not have contacts permission, do not update contacts
        try {
            if (!mContext.getMailboxManager().getCosOptions(mailboxId)
                    .isContactsIntegrationAllowed()) {
                // The permission check comes first, so no update times are read for mailboxes
                // without contacts.
                return;
            }
            // If the lookup below fails, both times stay 0, so both 24-hour checks pass and both
            // flag groups are set.
            long lastContactsUpdateFromCommPortal = 0;
            long lastContactsUpdateFromBackground = 0;
            try {
                WorkRequestManager workRequestManager = mContext
                        .getMailboxManager().findWorkRequestManager(mailboxId);
                lastContactsUpdateFromCommPortal = workRequestManager
                        .getLastCpContactsUpdateTime();
                lastContactsUpdateFromBackground = workRequestManager
                        .getLastBgContactsUpdateTime();
            } catch (AccountException e) {
                sLog.d("Unable to get last contact update time ", e);
            }
            // Contact sync only if contacts have not been updated for over 24 hours.
            boolean can_update_presence_only = (mContext.currentTimeMillis() > (lastContactsUpdateFromCommPortal + 86400000L));
            boolean isContactSyncNeeded = (mContext.currentTimeMillis() > (lastContactsUpdateFromBackground + 86400000L));
            if (isContactSyncOnlyEnabled || can_update_presence_only || isContactSyncNeeded) {
                // Kick the mailbox to update the contact list.
                sLog.d("Contacts are old, kick mailbox to download contacts");
                int kickFlags = 0;
                // A stale CommPortal time alone sets only this group.
                if (can_update_presence_only || isContactSyncOnlyEnabled) {
                    kickFlags |= WorkRequestManager.KICK_WAKE_COMET | WorkRequestManager.KICK_GET_CP_CONTACTS;
                }
                // A stale background time alone sets only this group.
                if (isContactSyncNeeded || isContactSyncOnlyEnabled) {
                    kickFlags |= WorkRequestManager.KICK_GET_BG_CONTACTS;
                }
                // At least one condition above holds, so kickFlags is never zero here.
                mContext.getMailboxManager().kick(mailboxId, kickFlags);
            }
        } catch (AccountException e) {
            // This covers failures from getCosOptions and kick. Failures reading update times are
            // caught inside.
            sLog.w("Account does not exist for mailbox ", mailboxId);
        }
    }

    /**
     * Return a set of strings representing the Contacts Syncs that are
     * currently in progress.
     * 
     * @param mailboxId the mailbox to check
     * @return the names of the contact sync work items in progress
     */
    @Override
    public Set<String> getContactSyncWorkItemsInProgress(long mailboxId)
            throws AccountException {
        // If the mailbox has no work request manager, AccountException reaches the caller.
        return mContext.getMailboxManager().findWorkRequestManager(mailboxId)
                .getContactSyncWorkItemsInProgress();
    }
}
