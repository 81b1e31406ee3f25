package com.cysadex.meeting;

import android.content.Context;
import android.widget.Toast;

import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Gamma.R;
import com.cysadex.network.Network;

public enum AccessionMeetingError
{
  /**
   * Several constants share meeting_error_unknown, so the user sees the same text for each of
   * them.
   */
  BACK_LEVEL_USER(R.string.meeting_error_backlevel),
  COMMPORTAL(R.string.meeting_error_server),
  UNKNOWN_CALL(R.string.meeting_error_unknown),
  NOT_AUTHENTICATED(R.string.meeting_error_unknown),
  USER_REJECTED(R.string.meeting_error_uplift_rejected),
  ZOOM_SDK_ERROR(R.string.meeting_error_unknown),
  ZOOM_TIMEOUT(R.string.meeting_error_zoom_timeout),
  INVALID_MEETING_OPTIONS(R.string.meeting_error_invalid_options),
  START_DATE_IN_THE_PAST(R.string.meeting_error_date_in_the_past),
  UNEXPECTED_LOGOUT(R.string.meeting_error_unknown),
  NOT_PERMITTED(R.string.meeting_error_unknown),
  ACCESSION_LOGGED_OUT(R.string.meeting_error_unknown),
  INVALID_TOKEN(R.string.meeting_error_server),
  MEETING_PROCESSOR_IS_NULL(R.string.meeting_error_null_meeting_processor),
  UNKNOWN(R.string.meeting_error_unknown);

  final int mResourceId;

  private AccessionMeetingError(int resourceId)
  {
    mResourceId = resourceId;
  }

  public int getResourceId()
  {
    return mResourceId;
  }

  /**
   * Display a toast to indicate the reason.
   * @param context the context to display the toast in, generally an activity.
   */
  public void displayToast(Context context)
  {
    ToastDisplayer toastDisplayer = new ToastDisplayer(context);
    Network network = Network.getInstance(context);
    // With no connection, the network message replaces this constant's own text.
    if (!network.isConnected())
    {
      // The error could be due to a network connection issue.
      toastDisplayer.showToast(R.string.meeting_error_no_internet_connection, Toast.LENGTH_LONG);
    }
    else
    {
      toastDisplayer.showToast(getResourceId(), Toast.LENGTH_LONG);
    }
  }

  /**
   * Returns the relevant AccessionMeetingError from the given Zoom error code
   * @param errorCode Zoom error code
   * @return AccessionMeetingError error code
   */
  static AccessionMeetingError fromZoomError(int errorCode)
  {
    // Codes not listed here map to ZOOM_SDK_ERROR.
    switch (errorCode)
    {
      case 112:
      case 1006:
        return INVALID_TOKEN;
      case 300:
        return INVALID_MEETING_OPTIONS;
      case 5003:
        return ZOOM_TIMEOUT;
      default:
        return ZOOM_SDK_ERROR;
    }
  }
}
