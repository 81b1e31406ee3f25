package com.cysadex.meeting;

/**
 * Interface to access the AccessionMeetingHandler from IntentHandler
 */
public interface AccessionMeetingHandler
{
  /**
   * What happened as a result of trying to handle the intent forwarded to the meeting handler.
   */
  enum Result
  {
    /** The event was handled entirely successfully */
    SUCCESS(true),

    /** There was some error from the meeting SDK */
    SDK_FAILURE(false),

    /** There was no processor to pass the event to */
    FAILURE_NO_PROCESSOR(false);

    /** Whether the result constitutes a success */
    private final boolean mIsSuccess;

    /**
     * The receiver gets the ordinal as its result code, so reordering these constants changes the
     * codes it sees.
     */
    private Result(boolean isSuccess)
    {
      mIsSuccess = isSuccess;
    }

    public boolean isSuccess()
    {
      return mIsSuccess;
    }
  }

  /**
   * Call back from the meeting handler to provide information on how handling of the intent completed.
   * Callback is called even in case of failures.
   * @param result what happened as a result of trying to handle the request
   */
  void call(Result result);
}
