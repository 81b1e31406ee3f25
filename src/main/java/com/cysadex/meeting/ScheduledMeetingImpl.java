/*
 * An immutable scheduled meeting, read through the ScheduledMeetingInterface getters and passed
 * between components as a Parcelable. The MeetingItem constructor converts the meeting SDK's
 * values: ids become decimal strings, start plus duration becomes an end time, and the SDK audio
 * type becomes an AudioOption. writeToParcel and CREATOR must keep the same field order and
 * encodings: booleans as 0/1 ints and the audio option as its ordinal.
 */
package com.cysadex.meeting;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.TimeZone;

import us.zoom.sdk.MeetingItem;

/**
 * A scheduled meeting as held by the meeting service, or as entered by the user before it is
 * scheduled (with no id yet).
 */
public class ScheduledMeetingImpl implements ScheduledMeetingInterface
{
    private final String mId;
    private final String mOriginalMeetingNumber;
    private final String mPassword;
    private final boolean mRecurring;
    private final boolean mUsePersonalMeetingId;
    private final boolean mJoinBeforeHost;
    private final long mStartTime;
    private final long mEndTime;
    private final String mTopic;
    private final String mTimeZoneId;
    private final boolean mParticipantVideoOff;
    private final boolean mHostVideoOff;
    private final AudioOption mAudioOption;

    public ScheduledMeetingImpl(@NonNull MeetingItem item)
    {
        // Any repeat type other than 0 counts as recurring. The end is the start plus the duration
        // in milliseconds, so a 45 minute meeting starting at t ends at t + 45*60*1000 = t +
        // 2,700,000. The 1000L makes that last multiplication long.
        this(Long.toString(item.getMeetingUniqueId()),
             Long.toString(item.getMeetingNumber()),
             item.getPassword(),
             item.getRepeatType() != 0,
             item.isUsePmiAsMeetingID(),
             item.getCanJoinBeforeHost(),
             item.getStartTime(),
             item.getStartTime() + item.getDurationInMinutes() * 60 * 1000L,
             item.getMeetingTopic(),
             item.getTimeZoneId(),
             item.isAttendeeVideoOff(),
             item.isHostVideoOff(),
             audioOptionFor(item.getAudioType()));
    }

    public ScheduledMeetingImpl(String id, String originalMeetingNumber, @Nullable String password,
                                boolean recurring, boolean usePersonalMeetingId,
                                boolean joinBeforeHost, long startTime, long endTime, String topic,
                                @Nullable String timeZoneId, boolean participantVideoOff,
                                boolean hostVideoOff, AudioOption audioOption)
    {
        mId = id;
        mOriginalMeetingNumber = originalMeetingNumber;
        mPassword = password;
        mRecurring = recurring;
        mUsePersonalMeetingId = usePersonalMeetingId;
        mJoinBeforeHost = joinBeforeHost;
        mStartTime = startTime;
        mEndTime = endTime;
        mTopic = topic;
        // A meeting with no zone of its own is in the device's zone.
        mTimeZoneId = timeZoneId != null ? timeZoneId : TimeZone.getDefault().getID();
        mParticipantVideoOff = participantVideoOff;
        mHostVideoOff = hostVideoOff;
        mAudioOption = audioOption;
    }

    /**
     * Only the two single-mode SDK audio types get their own option. Any other value, null
     * included, gives BOTH.
     */
    private static AudioOption audioOptionFor(MeetingItem.AudioType audioType)
    {
        if (audioType == MeetingItem.AudioType.AUDIO_TYPE_VOIP)
        {
            return AudioOption.VOIP_ONLY;
        }
        if (audioType == MeetingItem.AudioType.AUDIO_TYPE_TELEPHONY)
        {
            return AudioOption.TELEPHONE_ONLY;
        }
        return AudioOption.BOTH;
    }

    @Override public String getId() { return mId; }
    @Override public String getOriginalMeetingNumber() { return mOriginalMeetingNumber; }
    @Override @Nullable public String getPassword() { return mPassword; }
    @Override public boolean isRecurring() { return mRecurring; }
    @Override public boolean usePersonalMeetingId() { return mUsePersonalMeetingId; }
    @Override public boolean joinBeforeHost() { return mJoinBeforeHost; }
    @Override public long getStartTime() { return mStartTime; }
    @Override public long getEndTime() { return mEndTime; }
    @Override public String getTopic() { return mTopic; }
    @Override @NonNull public String getTimeZoneId() { return mTimeZoneId; }
    @Override public boolean isParticipantVideoOff() { return mParticipantVideoOff; }
    @Override public boolean isHostVideoOff() { return mHostVideoOff; }
    @Override public AudioOption getAudioOption() { return mAudioOption; }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(mId);
        dest.writeString(mOriginalMeetingNumber);
        // writeString accepts null, so a missing password, and the null id and meeting number of a
        // meeting not yet scheduled, come back as null.
        dest.writeString(mPassword);
        dest.writeInt(mRecurring ? 1 : 0);
        dest.writeInt(mUsePersonalMeetingId ? 1 : 0);
        dest.writeInt(mJoinBeforeHost ? 1 : 0);
        dest.writeLong(mStartTime);
        dest.writeLong(mEndTime);
        dest.writeString(mTopic);
        dest.writeString(mTimeZoneId);
        dest.writeInt(mParticipantVideoOff ? 1 : 0);
        dest.writeInt(mHostVideoOff ? 1 : 0);
        // The ordinal is decoded through AudioOption.values(), so reordering the enum's constants
        // changes what an earlier written parcel decodes to.
        dest.writeInt(mAudioOption.ordinal());
    }

    public static final Parcelable.Creator<ScheduledMeetingImpl> CREATOR =
            new Parcelable.Creator<ScheduledMeetingImpl>()
    {
        @Override
        public ScheduledMeetingImpl createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, which pairs each read with the field written
            // at the same place in writeToParcel. The time zone is never null here, because the
            // writer wrote the value the constructor had already defaulted.
            return new ScheduledMeetingImpl(in.readString(), in.readString(), in.readString(),
                                            in.readInt() != 0, in.readInt() != 0,
                                            in.readInt() != 0, in.readLong(), in.readLong(),
                                            in.readString(), in.readString(), in.readInt() != 0,
                                            in.readInt() != 0,
                                            AudioOption.values()[in.readInt()]);
        }

        @Override
        public ScheduledMeetingImpl[] newArray(int size)
        {
            return new ScheduledMeetingImpl[size];
        }
    };
}
