package com.cysadex.vm.exceptions;

import android.content.Context;

import com.cysadex.call.PPSErrorResponses;
import com.cysadex.common.Constants;
import com.cysadex.log.Logger;

/**
 * Represents an exception arising during retrieval via PPS.
 */
public class PPSRetrievalException extends Exception
{
  private static final long serialVersionUID = 1L;
  private static final Logger sLog = new Logger(PPSRetrievalException.class);
  private final PPSErrorResponses mErrorType;
  private final String mErrorString;
  /**
   * The context is kept so the error string can be resolved from errorType when it is asked for.
   */
  private final Context mContext;

  /**
   * Creates a PPSRetrievalException.
   *
   * @param errorType the type of error that occurred
   * @param errorString an error string to display, used when errorType is null
   */
  public PPSRetrievalException(Context context, PPSErrorResponses errorType, String errorString)
  {
    mErrorType = errorType;
    mErrorString = errorString;
    mContext = context;
  }

  /**
   * Gets the error string associated with this PPSRetrievalException.
   */
  public String getErrorString()
  {
    // errorType takes priority. errorString is only returned when errorType is null.
    return (mErrorType == null) ? mErrorString : mErrorType.getString(mContext);
  }

  /**
   * Attempts to handle the error internally. Returns whether the error was fatal or not.
   */
  public boolean handleInternal(long ppsTimestamp, String uuid)
  {
    boolean isFatal;
    if (mErrorType != null)
    {
      sLog.d("handleInternal, have error type");
      isFatal = mErrorType.handleInternal(mContext, ppsTimestamp, uuid);
    }
    else
    {
      sLog.d("handleInternal, display error string ", mErrorString);
      // Without an error type the error is always treated as fatal, and the raw string is stored
      // under a fixed key.
      isFatal = true;
      Constants.putString(mContext, "com.cysadex.cp.Gamma.ErrorMessage", mErrorString);
    }
    sLog.d("handleInternal, is fatal? ", isFatal);
    return isFatal;
  }

  /**
   * Gets the analytic reason for this error.
   */
  public String getAnalyticReason()
  {
    // "Unknown" is reported whenever no error type was given.
    return (mErrorType == null) ? "Unknown" : mErrorType.toString();
  }
}
