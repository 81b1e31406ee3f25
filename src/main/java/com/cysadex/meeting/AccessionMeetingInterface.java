/*
 * Declares the meeting operations offered to the rest of the app: scheduling, editing, listing,
 * cancelling and joining scheduled meetings for a mailbox, plus starting, uplifting and managing a
 * live meeting. Asynchronous operations report through callback interfaces that share
 * MeetingErrorCallback's onFailure and add their own onSuccess shape. getScheduledMeeting is the
 * synchronous lookup and may return null. upliftCall returns a handle so the caller can abandon
 * the uplift.
 */
package com.cysadex.meeting;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cysadex.im.frontend.IMRecipient;

import java.util.ArrayList;
import java.util.Set;

public interface AccessionMeetingInterface {
    void scheduleMeeting(long mailboxId, @NonNull ScheduledMeetingInterface scheduledMeeting,
            ScheduleMeetingCallback callback);

    /**
     * Shared by both scheduleMeeting and editScheduledMeeting, so both report the resulting
     * meeting the same way.
     */
    interface ScheduleMeetingCallback extends MeetingErrorCallback {
        void onSuccess(@NonNull ScheduledMeetingInterface scheduledMeeting);
    }

    /**
     * Common failure path that every callback interface here extends, so each operation reports
     * errors as one AccessionMeetingError.
     */
    interface MeetingErrorCallback {
        void onFailure(AccessionMeetingError error);
    }

    void editScheduledMeeting(long mailboxId, @NonNull ScheduledMeetingInterface scheduledMeeting,
            ScheduleMeetingCallback callback);

    interface CancelScheduledMeetingCallback extends MeetingErrorCallback {
        void onSuccess();
    }

    @Nullable ScheduledMeetingInterface getScheduledMeeting(@NonNull String meetingId);

    void getScheduledMeetings(long mailboxId, @NonNull ScheduledMeetingsCallback callback);

    interface ScheduledMeetingsCallback extends MeetingErrorCallback {
        void onSuccess(@NonNull ArrayList<ScheduledMeetingInterface> scheduledMeetings);
    }

    void cancelScheduledMeeting(long mailboxId, @NonNull String meetingId,
            CancelScheduledMeetingCallback callback);

    void joinScheduledMeeting(@NonNull String meetingId);

    void createMeeting(AccessionMeetingCallback callback);

    /**
     * The returned attempt lets the caller cancel the uplift. callId is optional and may be null.
     */
    AccessionMeetingUpliftAttempt upliftCall(@NonNull String from, @Nullable Integer callId,
            AccessionMeetingCallback callback);

    void inviteParticipants(@NonNull String meetingId, @NonNull Set<IMRecipient> participants);

    void dialOut(@NonNull String meetingId, @NonNull IMRecipient participant);

    void cancelMeeting(@NonNull String meetingId);

    void cancelDialOut(@NonNull String meetingId);

    DialOut getDialOut(@NonNull String meetingId);

    void returnToMeeting();

    /**
     * Handle for an in-progress uplift; isCancelled lets the implementation check whether cancel
     * was called before completing.
     */
    interface AccessionMeetingUpliftAttempt {
        void cancel();
        boolean isCancelled();
    }

    boolean isCurrentMeeting();
    String getCurrentMeetingId();
    boolean isInMeeting();
    boolean isCurrentMeetingLocked();
    boolean isInMeeting(String meetingId);
    boolean isInMeetingOrWaitingRoom();
}
