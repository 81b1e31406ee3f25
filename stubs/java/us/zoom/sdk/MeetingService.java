/*
 * Stand-in for the Zoom meeting SDK (not served by any registry here). Only the members that the
 * app calls; a plain in-process meeting service so that the meeting code runs.
 */
package us.zoom.sdk;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class MeetingService {
    // Dial-out states as reported to DialOutStatusListener.
    private static final int DIAL_OUT_CALLING = 1;
    private static final int DIAL_OUT_RINGING = 2;
    private static final int DIAL_OUT_SUCCESS = 8;
    private static final int DIAL_OUT_CANCELING = 10;
    private static final int DIAL_OUT_CANCELED = 11;
    private static final int DIAL_OUT_FAIL = 12;

    private final Handler mHandler;
    private final List<MeetingServiceListener> mListeners = new ArrayList<>();
    private final List<DialOutStatusListener> mDialOutListeners = new ArrayList<>();
    private MeetingStatus mStatus = MeetingStatus.MEETING_STATUS_IDLE;
    private long mMeetingNumber;
    private boolean mDialOutInProgress;

    MeetingService(Handler handler) {
        mHandler = handler;
    }

    public void addListener(MeetingServiceListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(MeetingServiceListener listener) {
        mListeners.remove(listener);
    }

    public void addDialOutListener(DialOutStatusListener listener) {
        if (!mDialOutListeners.contains(listener)) {
            mDialOutListeners.add(listener);
        }
    }

    public void removeDialOutListener(DialOutStatusListener listener) {
        mDialOutListeners.remove(listener);
    }

    /** Returns 0 when the join starts, 1 for a meeting number that is not a number. */
    public int joinMeeting(Context context, String meetingNo, String displayName, MeetingOptions options) {
        long number;
        try {
            number = Long.parseLong(meetingNo == null ? "" : meetingNo.replaceAll("[\\s-]", ""));
        } catch (NumberFormatException e) {
            return 1;
        }
        join(number);
        return 0;
    }

    /** Joins by personal link name; 99 when no name is given. */
    public int joinMeetingWithParams(Context context, JoinMeetingParams params, JoinMeetingOptions options) {
        if (params == null || params.vanityID == null || params.vanityID.isEmpty()) {
            return 99;
        }
        join(params.vanityID.hashCode() & 0x7fffffffL);
        return 0;
    }

    private void join(long number) {
        mMeetingNumber = number;
        setStatus(MeetingStatus.MEETING_STATUS_CONNECTING);
        setStatus(MeetingStatus.MEETING_STATUS_INMEETING);
    }

    private void setStatus(final MeetingStatus status) {
        mStatus = status;
        for (final MeetingServiceListener l : new ArrayList<>(mListeners)) {
            mHandler.post(() -> l.onMeetingStatusChanged(status, 0, 0));
        }
    }

    private boolean inMeeting() {
        return mStatus == MeetingStatus.MEETING_STATUS_INMEETING
                || mStatus == MeetingStatus.MEETING_STATUS_CONNECTING;
    }

    public boolean tryRetrieveMicrophone() {
        return inMeeting();
    }

    public void pauseCurrentMeeting() {
    }

    public void resumeCurrentMeeting() {
    }

    public boolean isDialOutInProgress() {
        return mDialOutInProgress;
    }

    /** Calls the number into the current meeting: calling, ringing, then joined. */
    public boolean dialOutUser(String number, String displayName, boolean isCallMe) {
        if (!inMeeting() || number == null || number.isEmpty()) {
            reportDialOut(DIAL_OUT_FAIL);
            return false;
        }
        mDialOutInProgress = true;
        reportDialOut(DIAL_OUT_CALLING);
        reportDialOut(DIAL_OUT_RINGING);
        mHandler.post(() -> mDialOutInProgress = false);
        reportDialOut(DIAL_OUT_SUCCESS);
        return true;
    }

    public boolean cancelDialOut(boolean isCallMe) {
        if (!mDialOutInProgress) {
            return false;
        }
        reportDialOut(DIAL_OUT_CANCELING);
        mDialOutInProgress = false;
        reportDialOut(DIAL_OUT_CANCELED);
        return true;
    }

    private void reportDialOut(final int status) {
        for (final DialOutStatusListener l : new ArrayList<>(mDialOutListeners)) {
            mHandler.post(() -> l.onDialOutStatusChanged(status));
        }
    }

    /** There is no meeting screen in this stand-in to bring back. */
    public void returnToMeeting(Context context) {
    }

    public long getCurrentRtcMeetingNumber() {
        return inMeeting() ? mMeetingNumber : 0;
    }

    public boolean isCurrentMeetingLocked() {
        return false;
    }

    public void leaveCurrentMeeting(boolean endMeeting) {
        mMeetingNumber = 0;
        mDialOutInProgress = false;
        setStatus(MeetingStatus.MEETING_STATUS_IDLE);
    }
}
