package com.cysadex.engine;

import com.cysadex.cp.Gamma.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;

/**
 * The Work item to send the subscriber UCF/FMFM/Do not disturb data to CommPortal.
 */
final class SendBCMWorkItem extends WorkItem {
    /**
     * Field initializers run after super(...) returns, so mMailboxSyncThread is already set when
     * this is read.
     */
    private final ChangeBCMData mChangeBCMData = mMailboxSyncThread.mWorkRequestManager.mChangeBCMData;

    /**
     * Creates a SendBCMWorkItem.
     */
    SendBCMWorkItem(MailboxSyncThread mailboxSyncThread,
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
        return EnumSet.of(WorkItemCategories.CALL_MANAGER);
    }

    /**
     * Takes the call manager data that should be sent to the server and attempts to send the changes
     * if it has been enabled/disabled.
     * @return 0
     */
    @Override
    long doWork() throws IOException, VVMException {
        mMailboxSyncThread.mLog.i("Change BCM running");
        // The shared ChangeBCMData is locked for the whole send, so code that also locks it cannot
        // change it or its callback midway.
        synchronized (mChangeBCMData) {
            // Get the callback object from the base KickData
            // so that we can call the appropriate method when the
            // operation has finished.
            KickData.KickCallback callback = mChangeBCMData.getCallback();
            try {
                // Put the data needing updating in a list
                ArrayList<ServiceIndicationToSend> slList = new ArrayList<>();

                // Set the changed SIs and add them to the list
                if (mMailboxSyncThread.mSISubscriberDoNotDisturb.isSubscribed() &&
                        mMailboxSyncThread.mSISendSubscriberDoNotDisturb.setBCMData(mChangeBCMData)) {
                    slList.add(mMailboxSyncThread.mSISendSubscriberDoNotDisturb);
                }
                if (mMailboxSyncThread.mSISubscriberUncondCallForw.isSubscribed() &&
                        mMailboxSyncThread.mSISendSubscriberUCF.setBCMData(mChangeBCMData)) {
                    slList.add(mMailboxSyncThread.mSISendSubscriberUCF);
                }
                if (mMailboxSyncThread.mSISubscriberFMFM.isSubscribed() &&
                        mMailboxSyncThread.mSISendSubscriberFMFM.setBCMData(mChangeBCMData)) {
                    slList.add(mMailboxSyncThread.mSISendSubscriberFMFM);
                }

                // An empty list posts nothing, but the callback still gets onSuccess.
                if (!slList.isEmpty()) {
                    // Send the changed data to CommPortal
                    mMailboxSyncThread.mLog.d("send change BCM");
                    mMailboxSyncThread.mSession.postServiceIndications(slList, mMailboxSyncThread.mHttpClient);
                }

                if (callback != null) {
                    callback.onSuccess();
                }

            } catch (IOException ex) {
                mMailboxSyncThread.mLog.exception("IOException", ex);
                if (callback != null) {
                    callback.onFailure(mMailboxSyncThread.mContext.getString(
                            R.string.ERROR_NETWORK_ERROR));
                }
            } catch (VVMDataCorruptException ex) {
                mMailboxSyncThread.mLog.exception("JSONException", ex);
                if (callback != null) {
                    callback.onFailure(mMailboxSyncThread.mContext.getString(
                            R.string.ERROR_SERVER_ERROR));
                }
            } catch (VVMException ex) {
                // Catch any other VVM exceptions
                mMailboxSyncThread.mLog.exception("VVMException", ex);
                if (callback != null) {
                    int msgId = ex.getMsgId();
                    // A message ID of -1 means the callback gets neither onSuccess nor onFailure.
                    if (msgId != -1) {
                        callback.onFailure(mMailboxSyncThread.mContext.getString(msgId));
                    }
                }
            } catch (Exception ex) {
                mMailboxSyncThread.mLog.exception("Unexpected exception", ex);
                if (callback != null) {
                    callback.onFailure(mMailboxSyncThread.mContext.getString(
                            R.string.call_manager_error_unexpected));
                }
            } finally {
                mMailboxSyncThread.mLog.i("ChangeBCMWorkItem completed");
            }
        }
        // Don't actually spawn another work item
        return 0L;
    }
}
