/*
 * Work item that sends a new avatar to the server as a service indication through the sync
 * thread's session. It reports the outcome to the callback held in the ChangeAvatarData.
 */
package com.cysadex.engine;

import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.EnumSet;

import org.apache.http.client.HttpClient;

final class ChangeAvatarWorkItem extends WorkItem {
    private final SISendMsphSubscriberCollaborationAvatar mServiceIndication;
    private final HttpClient mHttpClient;
    private final ChangeAvatarData mChangeAvatarData;
    private static final Logger sLog = new Logger(ChangeAvatarWorkItem.class);

    ChangeAvatarWorkItem(MailboxSyncThread syncThread,
            EngineContext context,
            long jobId,
            final String accountName,
            final String desc,
            long retryAfter,
            long actionId,
            SISendMsphSubscriberCollaborationAvatar serviceIndication,
            HttpClient httpClient,
            ChangeAvatarData changeAvatarData) {

        // The sync thread's own work request manager is passed to the superclass alongside the
        // thread.
        super(context, jobId, accountName, desc, retryAfter, actionId, syncThread, syncThread.mWorkRequestManager);
        mServiceIndication = serviceIndication;
        mHttpClient = httpClient;
        mChangeAvatarData = changeAvatarData;
    }

    @Override
    long doWork() {
        sLog.i("Sending avatar to EAS");
        KickData.KickCallback callbackAfterSuccess = mChangeAvatarData.getCallback();

        try {
            // The avatar is set on the indication object just before posting, and the indication
            // is sent as a one-element list.
            mServiceIndication.setNewAvatar(mChangeAvatarData.getNewAvatar());
            ArrayList<ServiceIndicationToSend> sis = new ArrayList<>();
            sis.add(mServiceIndication);
            mMailboxSyncThread.mSession.postServiceIndications(sis, mHttpClient);

            callbackAfterSuccess.onSuccess();
        } catch (Exception e) {
            // Any exception from setting or posting goes to onFailure with its message; onSuccess
            // runs only after the post returns.
            callbackAfterSuccess.onFailure(e.getMessage());
        }

        // 0 is returned on both paths, so a failure is reported only through the callback.
        return 0;
    }

    @Override
    EnumSet<WorkItem.WorkItemCategories> getWorkItemCategories() {
        return EnumSet.of(WorkItemCategories.MEETINGS);
    }
}
