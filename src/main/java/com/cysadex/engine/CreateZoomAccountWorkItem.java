/*
 * A work item that, when run, signs the mailbox up for a meeting account by posting the sign-up
 * service indication it was given. It first checks the cached class-of-service options and the
 * mailbox's stored web-collab id and token, and posts only if meetings are allowed, either value
 * is missing and the display name is not empty. Every other path tells the work request manager
 * why no sign-up happened. A failed post is reported as a COMMPORTAL error. Other IO and VVM
 * errors are also rethrown, while a bad request is not.
 */
package com.cysadex.engine;

import com.cysadex.meeting.AccessionMeetingError;
import com.cysadex.util.Strings;

import java.io.IOException;
import java.util.EnumSet;

/**
 * A work item that asks the server to create a meeting account for the
 * mailbox.
 */
final class CreateZoomAccountWorkItem extends WorkItem {

    /**
     * Sign-up indication to post; doWork sets the display name on this same object just before
     * sending it.
     */
    private final SISendZoomSignUp mSendSi;

    CreateZoomAccountWorkItem(MailboxSyncThread mst,
                          EngineContext context,
                          long mailboxId,
                          String number,
                          String password,
                          long uniqueId,
                          long timeoutMs,
                          SISendZoomSignUp sendSi)
    {

        // The sync thread is passed twice, once as itself and once through its work request
        // manager, which then receives every failure report from doWork.
        super(context, mailboxId, number, password, uniqueId, timeoutMs, mst, mst.mWorkRequestManager);

        mSendSi = sendSi;
    }

    @Override
    long doWork() throws IOException, VVMException {

        mLog.i("doWork");
        long ret = 0;

        // Reads the cached CosOptions, so no database query happens here; the meeting flag there
        // already combines the CoS column with the branding setting.
        CosOptions cos = mWorkRequestManager.getStoredCosOptions();
        if (cos.isAccessionMeetingAllowed()) {
            // Only sign up if there isn't already an account for this user
            String webCollabId = mMailboxSyncThread.mMailbox.getWebCollabId();
            String webCollabToken = mMailboxSyncThread.mMailbox.getWebCollabToken();
            // A missing id or a missing token counts as no account; if both are present nothing is
            // posted and UNKNOWN is reported.
            if (webCollabId == null || webCollabToken == null) {
                String displayName = mMailboxSyncThread.mMailbox.getDisplayName();
                // Make sure we have the mailbox displayName
                if (!Strings.isEmpty(displayName)) {
                    // Add displayName to the request
                    mSendSi.setDisplayName(displayName);
                    // Make sure we know that we are posting.
                    mMailboxSyncThread.mLog.d("post SI: " + mSendSi.getName());
                    // Try to post the sign up request to the server.
                    try {
                        mMailboxSyncThread.mSession.postServiceIndication(mSendSi,
                                mMailboxSyncThread.mHttpClient,
                                "data.js");
                    } catch (VVMBadRequestException bre) {
                        // A bad request is reported and not rethrown, so execution carries on to
                        // set the return flag.
                        mMailboxSyncThread.mLog.w("Bad request ", bre);
                        mWorkRequestManager.onZoomAccountFailure(AccessionMeetingError.COMMPORTAL);
                    } catch (IOException | VVMException e) {
                        mMailboxSyncThread.mLog.w("Failed to post service indication ", e);
                        mWorkRequestManager.onZoomAccountFailure(AccessionMeetingError.COMMPORTAL);
                        // Rethrown after the failure report, so the caller sees the error as well
                        // as the listener.
                        throw e;
                    }
                    ret = MailboxSyncThread.FLAG_UPDATE_ZOOM_SETTINGS;
                } else {
                    // A null or empty display name reports UNKNOWN and sends nothing, leaving the
                    // return value 0.
                    mWorkRequestManager.onZoomAccountFailure(AccessionMeetingError.UNKNOWN);
                }
            } else {
                mWorkRequestManager.onZoomAccountFailure(AccessionMeetingError.UNKNOWN);
            }
        } else {
            // NOT_PERMITTED is reported when the CoS or branding disallows meetings.
            mWorkRequestManager.onZoomAccountFailure(AccessionMeetingError.NOT_PERMITTED);
        }
        return ret;
    }

    @Override
    EnumSet<WorkItemCategories> getWorkItemCategories() {
        return EnumSet.of(WorkItemCategories.MEETINGS);
    }
}
