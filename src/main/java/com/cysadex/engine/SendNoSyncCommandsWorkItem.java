package com.cysadex.engine;

import android.content.ContentValues;
import android.database.Cursor;

import com.cysadex.vm.common.DBUtils;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Send other waiting state updates that do not require a resyncronize.
 */
final class SendNoSyncCommandsWorkItem extends WorkItem {

    SendNoSyncCommandsWorkItem(MailboxSyncThread mailboxSyncThread,
                               EngineContext context,
                               long workItemId,
                               String workName,
                               String monitorKey,
                               long updateMessagesAndTarrifMonitorTime,
                               long retrySeconds) {
        super(context,
              workItemId,
              workName,
              monitorKey,
              updateMessagesAndTarrifMonitorTime,
              retrySeconds,
              mailboxSyncThread,
              mailboxSyncThread.mWorkRequestManager);
    }

    /**
     * Sends the speech-to-text display setting when the client changed it or an earlier send was
     * left outstanding. Always returns 0.
     */
    @Override
    long doWork() throws IOException, VVMException {
        // Check if we have settings to send

        boolean clientChangedShowStt;
        boolean cmdOutstandingShowStt;
        boolean showStt;

        // Moving a client change to "outstanding" commits before any HTTP work, so a failed post
        // below still leaves the command recorded and it is sent on a later run.
        mMailboxSyncThread.mDb.beginTransaction();
        try {
            try (Cursor mailboxCursor = mMailboxSyncThread.mDb.getMailboxData(
                    mMailboxSyncThread.mMailboxId)) {
                mailboxCursor.moveToFirst();

                clientChangedShowStt = DBUtils.getNamedColBool(mailboxCursor,
                                                               "client_changed_show_stt");
                cmdOutstandingShowStt = DBUtils.getNamedColBool(mailboxCursor,
                                                                "cmd_outstanding_show_stt");
                showStt = DBUtils.getNamedColBool(mailboxCursor, "show_stt");
            }

            if (clientChangedShowStt) {
                ContentValues values = new ContentValues(1);
                values.put("cmd_outstanding_show_stt", 1);
                values.put("client_changed_show_stt", 0);

                // Save the outstanding command to the database
                mContext.getMailboxManager().getMailbox(mMailboxSyncThread.mMailboxId)
                        .saveValues(mMailboxSyncThread.mDb, values);
            }

            // Set the database transaction containing mailbox updates to be
            // successful as it saved OK. This means that when we exit regardless of how
            // the HTTP requests go, these commitments we have made will be persisted
            mMailboxSyncThread.mDb.setTransactionSuccessful();
        } finally {
            // We have saved the updates, so end the database transaction.
            mMailboxSyncThread.mDb.endTransaction();
        }

        // Both flags hold the values read before the update, so either a fresh change or a
        // leftover outstanding command triggers the send. Without server support the outstanding
        // flag stays set.
        if (mMailboxSyncThread.mSendTranscriptionSettings.isSupportedByServer() &&
            (clientChangedShowStt || cmdOutstandingShowStt)) {
            mMailboxSyncThread.mSendTranscriptionSettings.setSTTEnabled(showStt);
            mMailboxSyncThread.mSession.postServiceIndication(mMailboxSyncThread.mSendTranscriptionSettings,
                                                              mMailboxSyncThread.mHttpClient,
                                                              "data.js");
            // The post equates to synchronizing the settings, so clear the
            // command outstanding flag
            ContentValues values = new ContentValues(1);
            values.put("cmd_outstanding_show_stt", false);

            // Cleared only after the post returns; if it throws, the flag stays set and the send
            // is retried.
            mContext.getMailboxManager().getMailbox(mMailboxSyncThread.mMailboxId)
                    .saveValues(mMailboxSyncThread.mDb, values);
        }

        return 0;
    }

    @Override
    EnumSet<WorkItemCategories> getWorkItemCategories() {
        return EnumSet.of(WorkItemCategories.SETTINGS);
    }

}
