package com.cysadex.meeting;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.cysadex.cp.Gamma.R;

/**
 * Provides a common interface for providers to provide meeting details to be reported to the service.
 */
public interface ScheduledMeetingInterface extends Parcelable
{

    /**
     * How participants may join the audio. Each option carries the string resource for its label,
     * and getAudioOption returns one of these three values.
     */
    public enum AudioOption
    {
        VOIP_ONLY(R.string.schedule_meeting_audio_option_voip_only),
        TELEPHONE_ONLY(R.string.schedule_meeting_audio_option_telephone_only),
        BOTH(R.string.schedule_meeting_audio_option_both);

        /**
         * Set once per constant and never changed.
         */
        private final int mResourceId;

        AudioOption(final int resourceId)
        {
            mResourceId = resourceId;
        }

        /**
         * This is a resource id, not text. Resolve it with Context.getString before display.
         */
        @StringRes
        public int getResourceId()
        {
            return mResourceId;
        }
    }

    /// Returns the unique identifier of the meeting
    ///
    /// @return id an identifier of this exact meeting
    String getId();

    /// Returns the identifier of the meeting from which this one was created
    ///
    /// @return id an identifier of the original meeting this one was created from
    String getOriginalMeetingNumber();

    /// Returns the password required for the meeting if there is one
    ///
    /// @return String containing password or {@code null} if none is required
    @Nullable String getPassword();

    /// Returns whether the meeting is recurring
    ///
    /// @return {@code true} if the meeting is recurring, else {@code false}
    boolean isRecurring();

    /// Returns whether the meeting is hosted using the users personal meeting ID
    ///
    /// @return {@code true} if this is a personal meeting, else {@code false}
    boolean usePersonalMeetingId();

    /// Returns whether the meeting will allow participants to join before the host joins
    ///
    /// @return {@code true} if join before host is enabled, or {@code false} if not
    boolean joinBeforeHost();

    /// Returns the start time of the meeting
    ///
    /// @return The start time of the meeting in milliseconds since the epoch
    long getStartTime();

    /// Returns the end time of the meeting
    ///
    /// @return The end time of the meeting in milliseconds since the epoch
    long getEndTime();

    /// Returns the topic of the meeting
    ///
    /// @return The topic of the meeting
    String getTopic();

    /// Returns the time zone for this meeting
    ///
    /// @return String identifying the time zone
    @NonNull String getTimeZoneId();

    /// Returns whether participants will have their video off by default
    ///
    /// @return {@code true} if participant video off default is enabled, else
    ///         {@code false}
    boolean isParticipantVideoOff();

   /// Returns whether the host will have their video off by default
   ///
   /// @return {@code true} if host video off default is enabled, else
   ///         {@code false}
   boolean isHostVideoOff();

    /// Returns the audio option that determines how participants can join the
    /// audio portion of the meeting
    ///
    /// @return One of {@link AudioOption#VOIP_ONLY},
    ///         {@link AudioOption#TELEPHONE_ONLY} or {@link AudioOption#BOTH}
    AudioOption getAudioOption();
}
