/*
 * When the stored COS options allow Accession meetings, fetches the subscriber
 * collaboration-settings SI through the session and copies its values into the mailbox row. It
 * tells the work request manager of success, passing the web token, or of failure with COMMPORTAL.
 * If the server reports no such object, it reports failure and saves cleared values instead. When
 * meetings are not allowed it does nothing, and it always returns 0.
 */
package com.cysadex.engine;

import android.content.ContentValues;

import com.cysadex.meeting.AccessionMeetingError;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Update the Accession Meetings account settings, using subscriber collaboration
 * settings SI.
 */
final class UpdateZoomSettingsWorkItem extends WorkItem {

    /**
     * The SI is supplied by the creator and reused on every run. It is passed to
     * getServiceIndication and then read back through saveValues or clearValues.
     */
    private final SISubscriberCollaborationSettings mFetchSi;

    UpdateZoomSettingsWorkItem(MailboxSyncThread mailboxSyncThread,
                               EngineContext context,
                               long workItemId,
                               String workName,
                               String monitorKey,
                               long updateMessagesAndTarrifMonitorTime,
                               long retrySeconds,
                               SISubscriberCollaborationSettings fetchSi) {
        super(context,
              workItemId,
              workName,
              monitorKey,
              updateMessagesAndTarrifMonitorTime,
              retrySeconds,
              mailboxSyncThread,
              mailboxSyncThread.mWorkRequestManager);
        mFetchSi = fetchSi;
    }

    private void fetchSettings() throws IOException, VVMException {
        mMailboxSyncThread.mSession.getServiceIndication(mFetchSi,
                                                         mMailboxSyncThread.mHttpClient);

        // We can get token and key and save them in the mailbox table.
        ContentValues values = new ContentValues();
        mFetchSi.saveValues(values);

        String webToken = values.getAsString("web_collab_token");
        // A null token, for example when saveValues put no web_collab_token key, gives a failure
        // report. The values are still saved afterwards.
        if (webToken != null) {
            mWorkRequestManager.onZoomAccountSuccess(webToken);
        } else {
            mWorkRequestManager.onZoomAccountFailure(AccessionMeetingError.COMMPORTAL);
        }

        // This save runs after either outcome above, so a missing token does not stop the other
        // values from being stored.
        mMailboxSyncThread.mMailbox.saveValues(mMailboxSyncThread.mDb, values);
    }


    private void clearSettings() throws IOException, VVMException {
        ContentValues values = new ContentValues();
        mFetchSi.clearValues(values);
        mMailboxSyncThread.mMailbox.saveValues(mMailboxSyncThread.mDb, values);
    }


    @Override
    long doWork() throws IOException, VVMException {
        mLog.i("doWork");
        // Other IOException or VVMException failures propagate without clearing the stored
        // settings.
        if (mWorkRequestManager.getStoredCosOptions().isAccessionMeetingAllowed()) {
            try {
                fetchSettings();
            } catch (VVMNoSuchObjectException e) {
                mLog.w("Caught NoSuchObjectException for SI: ", e.siName);
                mWorkRequestManager.onZoomAccountFailure(AccessionMeetingError.COMMPORTAL);
                // Failure is reported before the stored settings are cleared. Clearing uses the
                // same SI's clearValues, so the keys it removes match those it saves.
                clearSettings();
            }
        }
        return 0;
    }

    @Override
    EnumSet<WorkItemCategories> getWorkItemCategories() {
        return EnumSet.of(WorkItemCategories.MEETINGS);
    }

}
