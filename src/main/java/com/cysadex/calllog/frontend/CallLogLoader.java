package com.cysadex.calllog.frontend;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.cysadex.calllog.CallListInterface;
import com.cysadex.engine.CallListEntry;
import com.cysadex.log.Logger;

import java.util.List;

/**
 * Call Log Loader loads the call log in a background thread.
 */
class CallLogLoader extends AsyncTaskLoader<List<CallListEntry>>
{
  /**
   * Each start forces a fresh query rather than delivering a previous result.
   */
  private static final Logger sLog = new Logger(CallLogLoader.class);
  private final CallListInterface mCallListInterface;
  private final long mMailboxId;
  private int mMaxNumber;

  /**
   * Constructor for the Call Log Loader. This should be called by
   * the UI thread.
   *
   * @param mailboxId      The mailboxId of the current account.
   * @param maxNumber      Maximum number of call log records to load.
   */
  public CallLogLoader(Context context,
                       CallListInterface callListInterface,
                       long mailboxId,
                       int maxNumber)
  {
    super(context);
    mCallListInterface = callListInterface;
    mMailboxId = mailboxId;
    mMaxNumber = maxNumber;
  }

  /* (non-Javadoc)
   * @see android.content.AsyncTaskLoader#loadInBackground()
   */
  @Override
  public List<CallListEntry> loadInBackground()
  {
    // Returns null when no call list interface was given.
    List<CallListEntry> res = null;

    if (mCallListInterface != null)
    {
      sLog.i("Loading call history");
      res = mCallListInterface.getCallList(mMailboxId, mMaxNumber);
    }
    return res;
  }

  @Override
  protected void onStartLoading()
  {
    sLog.i("onStartLoading forceLoad");
    super.onStartLoading();
    // Forcing the load means every start of the fragment requeries the log.
    forceLoad();
  }

  @Override
  protected void onReset()
  {
    super.onReset();
    // Any load in progress is stopped after a reset.
    onStopLoading();
  }

  public void setMaxNumber(int max)
  {
    // Takes effect on the next load of this loader.
    mMaxNumber = max;
  }
}
