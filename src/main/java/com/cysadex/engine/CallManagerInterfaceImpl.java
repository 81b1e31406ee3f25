/*
 * Implements the UI's call manager interface by turning requests into kicks on the mailbox
 * manager. Each kick carries a KICK_ flag, and BCM changes also carry a ChangeBCMData payload. The
 * portal URL and the do-not-disturb state are answered directly, the latter through the binder's
 * account interface or ECMDataStorage.
 */
package com.cysadex.engine;

import com.cysadex.callmanager.ECMDataStorage;
import com.cysadex.callmanager.frontend.BCMFragment;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

public class CallManagerInterfaceImpl implements CallManagerInterface {
    private final LocalBinderInterface mBinder;
    private final EngineContext mContext;
    private static final Logger sLog = new Logger(CallManagerInterfaceImpl.class);

    /**
     * @param binder interface binder
     * @param context the EngineContext this object is part of
     */
    CallManagerInterfaceImpl(LocalBinderInterface binder, EngineContext context) {
        mBinder = binder;
        mContext = context;
    }

    @Override
    public void fetchCallManager(long mailboxId) {
        sLog.d("Kick mailbox to fetch Call Manager");
        mContext.getMailboxManager().kick(mailboxId, WorkRequestManager.KICK_GET_CALL_MANAGER);
    }

    @Override
    public void sendICM(long mailboxId) {
        sLog.d("Kick mailbox to send ICM");
        // The ICM client change is recorded before the kick, so it is already stored when the
        // queued work is requested.
        ECMDataStorage.notifyICMClientChange(mContext, mailboxId);
        mContext.getMailboxManager().kick(mailboxId, WorkRequestManager.KICK_SEND_ICM);
    }

    @Override
    public void sendBCM(long mailboxId,
            BCMFragment.BCMRadioButton newBCMState,
            Boolean callScreening,
            String redirectNumber,
            KickData.KickCallback completionHandler) {
        sLog.d("Change BCM settings");

        // The arguments and completion handler are bundled into one ChangeBCMData, so they travel
        // with the kick to the work that sends the BCM request.
        ChangeBCMData changeBCMData = new ChangeBCMData();
        changeBCMData.action = newBCMState;
        changeBCMData.allowPriorityCallers = callScreening;
        changeBCMData.forwardingNumber = redirectNumber;
        changeBCMData.setCallback(completionHandler);

        mContext.getMailboxManager().kick(mailboxId, WorkRequestManager.KICK_SEND_BCM, changeBCMData);
    }

    @Override
    public String getCommPortalCallManagerURL(long mailboxId) {
        return mContext.getMailboxManager().getMailbox(mailboxId).getCommPortalCallManagerURL();
    }

    @Override
    public boolean mustNotBeDisturbed(long mailboxId) {
        boolean isCallManagerDNDActive = false;

        try {
            // When BCM is allowed the DND flag comes from the account's BCM data; otherwise it
            // comes from the locally stored ECM state.
            if (mBinder.getAccountInterface().isBCMAllowed(mailboxId)) {
                isCallManagerDNDActive = mBinder.getAccountInterface().getBCMData(mailboxId).isDNDEnabled();
            } else {
                isCallManagerDNDActive = ECMDataStorage.isDNDActive(mContext, mailboxId);
            }
        } catch (AccountException e) {
            // An AccountException leaves the result false, so an account that cannot be checked is
            // treated as not in DND.
            sLog.w("Error checking account for DND state: ", e);
        }

        return isCallManagerDNDActive;
    }
}
