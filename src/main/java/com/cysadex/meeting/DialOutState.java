package com.cysadex.meeting;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.cysadex.cp.Gamma.R;

public enum DialOutState 
{
   SUCCESS(R.string.meeting_dial_out_success, R.color.meeting_dial_out_status_success, false),
   /**
    * -1 marks IDLE as having no text, so getStatusText returns null for it.
    */
   IDLE(-1, R.color.meeting_dial_out_status_neutral, false),
   CANCELLED(R.string.meeting_dial_out_cancelled, R.color.meeting_dial_out_status_neutral, false),

   IN_PROGRESS(R.string.meeting_dial_out_in_progress, R.color.meeting_dial_out_status_neutral, false),
   CANCELLING(R.string.meeting_dial_out_cancelling, R.color.meeting_dial_out_status_neutral, false),

   /**
    * The third argument marks the failure states reported by isError.
    */
   BUSY(R.string.meeting_dial_out_failed_busy, R.color.meeting_dial_out_status_error, true),
   UNAVAILABLE(R.string.meeting_dial_out_failed_unavailable, R.color.meeting_dial_out_status_error, true),
   HANGUP(R.string.meeting_dial_out_failed_hungup, R.color.meeting_dial_out_status_error, true),
   TIMEOUT(R.string.meeting_dial_out_failed_timeout, R.color.meeting_dial_out_status_error, true),
   UNKNOWN_ERROR(R.string.meeting_dial_out_failed, R.color.meeting_dial_out_status_error, true);

   private final int mStringResId;
   private final int mColorResId;
   private final boolean mIsError;
   
   DialOutState(final int resId, final int colourId, final boolean isError)
   {
      mStringResId = resId;
      mColorResId = colourId;
      mIsError = isError;
   }

   /**
    * @return The state corresponding to the given zoomStatusCode from the Zoom SDK
    */
   static DialOutState fromZoomStatusCode(final int zoomStatusCode)
   {
      // Several codes map to one state: 1 to 3 give IN_PROGRESS, 4 and 13 give BUSY, and 7 and 12
      // give UNKNOWN_ERROR.
      switch (zoomStatusCode)
      {
         case 0:
            return IDLE;

         case 1:
         case 2:
         case 3:
            return IN_PROGRESS;

         case 4:
            return BUSY;

         case 5:
            return UNAVAILABLE;

         case 6:
            return HANGUP;

         case 7:
            return UNKNOWN_ERROR;

         case 8:
            return SUCCESS;

         case 9:
            return TIMEOUT;

         case 10:
            return CANCELLING;

         case 11:
            return CANCELLED;

         case 12:
            return UNKNOWN_ERROR;

         case 13:
            return BUSY;
      }

      // Any code not listed, including negative ones, maps to UNKNOWN_ERROR.
      return UNKNOWN_ERROR;
   }

   /**
    * @return The display text associated with this state or {@code null} for
    * the initial {@link DialOutState#IDLE} state
    */
   public String getStatusText(Context context)
   {
      // Real resource ids are positive, so the -1 of IDLE gives null.
      return mStringResId > 0 ? context.getString(mStringResId) : null;
   }

   /**
    * @return The display text colour associated with this state
    */
   @ColorInt
   public int getStatusTextColor(Context context)
   {
      return ContextCompat.getColor(context, mColorResId);
   }

   /**
    * @return {@code true} if the state is one of {@link DialOutState#BUSY},
    * {@link DialOutState#UNAVAILABLE}, {@link DialOutState#HANGUP},
    * {@link DialOutState#TIMEOUT}, or {@link DialOutState#UNKNOWN_ERROR},
    * or {@code false} otherwise
    */
   public boolean isError()
   {
      return mIsError;
   }

   /**
    * @return {@code true} if the state is either {@link DialOutState#IN_PROGRESS} or
    * {@link DialOutState#CANCELLING}, or {@code false} otherwise
    */
   public boolean isInProgress()
   {
      // CANCELLING counts as in progress, so a dial-out that is being cancelled is still treated
      // as active.
      return this.equals(IN_PROGRESS) || this.equals(CANCELLING);
   }
}
