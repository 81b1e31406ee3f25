package com.cysadex.engine;

import com.cysadex.callmanager.ECMDataStorage;

import java.io.IOException;
import java.util.EnumSet;

/**
 * The work item to send ICM data to server.
 */
final class SendICMWorkItem extends WorkItem {

    /**
     * Creates a SendICMWorkItem.
     */
    SendICMWorkItem(MailboxSyncThread mailboxSyncThread,
                         EngineContext context,
                         long accountId,
                         String number,
                         String sessionId,
                         long priority,
                         long inhibitionTimeMS) {
        super(context,
                accountId,
                number,
                sessionId,
                priority,
                inhibitionTimeMS,
                mailboxSyncThread,
                mailboxSyncThread.mWorkRequestManager);
    }

    @Override
    EnumSet<WorkItemCategories> getWorkItemCategories() {
        // Shares the CALL_MANAGER category with SendBCMWorkItem.
        return EnumSet.of(WorkItemCategories.CALL_MANAGER);
    }

    /**
     * Takes the call manager ICM data that should be sent to the server if the
     * server supports ICMs and the data has changed and attempts to send
     * the changes if it has.
     * @return 0
     */
    @Override
    long doWork() throws IOException, VVMException {

        // ICM data should only be sent to the server if the server actually
        // supports receiving it.
        boolean bServiceAvailable = mMailboxSyncThread.mSISendICM.isSupportedByServer();

        mMailboxSyncThread.mLog.i("ICM is allowed? ", bServiceAvailable);

        // Check if there is a client change to the ICM data waiting to be sent
        if (bServiceAvailable &&
                ECMDataStorage.isClientChangeWaiting(mMailboxSyncThread.mContext,
                        mMailboxSyncThread.mMailboxId)) {

            // The change is marked as sent only after the post returns without throwing.
            try {

                // Send the changed data to CommPortal
                mMailboxSyncThread.mSession.postServiceIndication(
                       mMailboxSyncThread.mSISendICM, mMailboxSyncThread.mHttpClient, "data");

                // We have now notified the server of the ICM data.
                // Mark it as notified in the ECM data storage
                ECMDataStorage.notifyClientChangeSent(mMailboxSyncThread.mContext,
                        mMailboxSyncThread.mMailboxId);

            } catch (VVMSessionExpiredException ex) {
                // On session expiry the change stays marked as waiting and is sent on a later run.
                // Other IOException and VVMException cases propagate out of doWork.
                mMailboxSyncThread.mLog.exception("Session expired error sending ECM data", ex);
            }
        }

        // Don't actually spawn another work item
        return 0L;
    }
}
