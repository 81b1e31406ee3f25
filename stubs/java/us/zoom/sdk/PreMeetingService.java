/*
 * Stand-in for the Zoom meeting SDK (not served by any registry here). Only the members that the
 * app calls; a plain in-process meeting service so that the meeting code runs.
 */
package us.zoom.sdk;

import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Keeps the scheduled meetings in memory. */
public class PreMeetingService {
    public enum ScheduleOrEditMeetingError {
        SUCCESS
    }

    private final Handler mHandler;
    private final List<PreMeetingServiceListener> mListeners = new ArrayList<>();
    private final Map<Long, MeetingItem> mMeetings = new LinkedHashMap<>();
    private long mNextUniqueId = 1;

    PreMeetingService(Handler handler) {
        mHandler = handler;
    }

    public void addListener(PreMeetingServiceListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(PreMeetingServiceListener listener) {
        mListeners.remove(listener);
    }

    public MeetingItem createScheduleMeetingItem() {
        return new MeetingItem();
    }

    public ScheduleOrEditMeetingError scheduleMeeting(MeetingItem item) {
        final long uniqueId = mNextUniqueId++;
        // This stub makes up the meeting number locally as 1000000000 plus the unique id, so the
        // first meeting scheduled gets ids 1 and 1000000001; the real SDK has Zoom's servers issue
        // the meeting.
        item.setIds(uniqueId, 1000000000L + uniqueId);
        mMeetings.put(uniqueId, item);
        for (final PreMeetingServiceListener l : new ArrayList<>(mListeners)) {
            mHandler.post(() -> l.onScheduleMeeting(0, uniqueId));
        }
        return ScheduleOrEditMeetingError.SUCCESS;
    }

    /** The result code is 1 when the item was never scheduled. */
    public ScheduleOrEditMeetingError editMeeting(MeetingItem item) {
        final long uniqueId = item.getMeetingUniqueId();
        final int result = mMeetings.containsKey(uniqueId) ? 0 : 1;
        if (result == 0) {
            mMeetings.put(uniqueId, item);
        }
        for (final PreMeetingServiceListener l : new ArrayList<>(mListeners)) {
            mHandler.post(() -> l.onUpdateMeeting(result, uniqueId));
        }
        return ScheduleOrEditMeetingError.SUCCESS;
    }

    public MobileRTCSDKError deleteMeeting(long uniqueId) {
        final int result = mMeetings.remove(uniqueId) != null ? 0 : 1;
        for (final PreMeetingServiceListener l : new ArrayList<>(mListeners)) {
            mHandler.post(() -> l.onDeleteMeeting(result));
        }
        return MobileRTCSDKError.SDKERR_SUCCESS;
    }

    public MobileRTCSDKError listMeeting() {
        final List<Long> ids = new ArrayList<>(mMeetings.keySet());
        for (final PreMeetingServiceListener l : new ArrayList<>(mListeners)) {
            mHandler.post(() -> l.onListMeeting(0, new ArrayList<>(ids)));
        }
        return MobileRTCSDKError.SDKERR_SUCCESS;
    }

    public MeetingItem getMeetingItemByUniqueId(long uniqueId) {
        return mMeetings.get(uniqueId);
    }
}
