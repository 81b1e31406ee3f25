/*
 * Stand-in for the Zoom meeting SDK (not served by any registry here). Only the members that the
 * app calls; a plain in-process meeting service so that the meeting code runs.
 */
package us.zoom.sdk;

public class MeetingItem {
    public enum AudioType {
        AUDIO_TYPE_VOIP,
        AUDIO_TYPE_TELEPHONY,
        AUDIO_TYPE_VOIP_AND_TELEPHONEY
    }

    private long mUniqueId;
    private long mMeetingNumber;
    private String mTopic;
    private long mStartTime;
    private int mDurationInMinutes;
    private boolean mCanJoinBeforeHost;
    private String mPassword;
    private boolean mHostVideoOff;
    private boolean mAttendeeVideoOff;
    private boolean mUsePmiAsMeetingID;
    private String mTimeZoneId;
    private AudioType mAudioType = AudioType.AUDIO_TYPE_VOIP_AND_TELEPHONEY;
    private int mRepeatType;

    void setIds(long uniqueId, long meetingNumber) {
        mUniqueId = uniqueId;
        mMeetingNumber = meetingNumber;
    }

    public long getMeetingUniqueId() { return mUniqueId; }
    public long getMeetingNumber() { return mMeetingNumber; }

    public void setMeetingTopic(String topic) { mTopic = topic; }
    public String getMeetingTopic() { return mTopic; }

    public void setStartTime(long startTime) { mStartTime = startTime; }
    public long getStartTime() { return mStartTime; }

    public void setDurationInMinutes(int duration) { mDurationInMinutes = duration; }
    public int getDurationInMinutes() { return mDurationInMinutes; }

    public void setCanJoinBeforeHost(boolean canJoinBeforeHost) { mCanJoinBeforeHost = canJoinBeforeHost; }
    public boolean getCanJoinBeforeHost() { return mCanJoinBeforeHost; }

    public void setPassword(String password) { mPassword = password; }
    public String getPassword() { return mPassword; }

    public void setHostVideoOff(boolean hostVideoOff) { mHostVideoOff = hostVideoOff; }
    public boolean isHostVideoOff() { return mHostVideoOff; }

    public void setAttendeeVideoOff(boolean attendeeVideoOff) { mAttendeeVideoOff = attendeeVideoOff; }
    public boolean isAttendeeVideoOff() { return mAttendeeVideoOff; }

    public void setUsePmiAsMeetingID(boolean usePmi) { mUsePmiAsMeetingID = usePmi; }
    public boolean isUsePmiAsMeetingID() { return mUsePmiAsMeetingID; }

    /** A meeting held under the personal meeting ID. */
    public boolean isPersonalMeeting() { return mUsePmiAsMeetingID; }

    public void setTimeZoneId(String timeZoneId) { mTimeZoneId = timeZoneId; }
    public String getTimeZoneId() { return mTimeZoneId; }

    public void setAudioType(AudioType audioType) { mAudioType = audioType; }
    public AudioType getAudioType() { return mAudioType; }

    /** 0 = does not repeat, other values repeat. */
    public void setRepeatType(int repeatType) { mRepeatType = repeatType; }
    public int getRepeatType() { return mRepeatType; }
}
