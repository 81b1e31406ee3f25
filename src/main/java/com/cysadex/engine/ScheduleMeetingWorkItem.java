/*
 * Asks CommPortal for the ID of a newly scheduled meeting and reports the result to the work
 * request manager's meeting callback. The constructor stores the meeting service indication.
 * doWork passes it to the session's getServiceIndications, then reads the ID from it. It calls
 * onSuccess with the ID or onFailure with COMMPORTAL, and never queues a follow-up item.
 */
package com.cysadex.engine;

import com.cysadex.meeting.AccessionMeetingError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;

public class ScheduleMeetingWorkItem extends WorkItem {
    /**
     * Holds only the meeting indication from the constructor, so the list has one entry.
     */
    final ArrayList<ServiceIndication> mSIs = new ArrayList<ServiceIndication>(1);

    ScheduleMeetingWorkItem(MailboxSyncThread thread,
                            EngineContext context,
                            long mailboxId,
                            String sessionId,
                            String messageLanguage,
                            long priority,
                            long inhibitionTimeMS,
                            SISubscriberCollaborationMeeting siToSend) {
        // The work request manager is taken from the sync thread, so the callback used later is
        // the one that thread owns.
        super(context,
                mailboxId,
                sessionId,
                messageLanguage,
                priority,
                inhibitionTimeMS,
                thread,
                thread.mWorkRequestManager);

        // Add the scheduled meeting into the full list of service indications
        // to send.
        mSIs.add(siToSend);
    }

    @Override
    long doWork() throws IOException, VVMException {
        mMailboxSyncThread.mLog.i("Request meeting ID");

        CommPortalSession mailboxSession = mMailboxSyncThread.mSession;
        // An IOException or VVMException here leaves doWork before either callback is called, so
        // the caller hears nothing from this item in that case.
        mailboxSession.getServiceIndications(mSIs, mMailboxSyncThread.mHttpClient);

        String meetingId = null;
        // The break stops at the first meeting indication. With a single entry, the loop checks at
        // most one item.
        for (ServiceIndication si : mSIs) {
            if (si instanceof SISubscriberCollaborationMeeting) {
                SISubscriberCollaborationMeeting scheduleMeeting = (SISubscriberCollaborationMeeting) si;
                meetingId = scheduleMeeting.getId();

                mMailboxSyncThread.mLog.i("Meeting scheduled, ID: ", meetingId);
                break;
            }
        }

        // If an ID was returned report it to the meeting callback, otherwise
        // report a failure.
        if (meetingId != null) {
            // A null ID, for example when the server left it unset, goes to onFailure instead.
            mMailboxSyncThread.mWorkRequestManager.mMeetingCallback.onSuccess(meetingId);
        } else {
            mMailboxSyncThread.mWorkRequestManager.mMeetingCallback.onFailure(AccessionMeetingError.COMMPORTAL);
        }

        // Don't actually spawn another work item
        return 0L;
    }

    /**
     * Tags the item as MEETINGS for the work queue.
     */
    @Override
    EnumSet<WorkItemCategories> getWorkItemCategories() {
        return EnumSet.of(WorkItemCategories.MEETINGS);
    }
}
