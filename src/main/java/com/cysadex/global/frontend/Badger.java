package com.cysadex.global.frontend;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.cysadex.common.AccessionMultiLocalBroadcastReceiver;
import com.cysadex.common.Constants;
import com.cysadex.log.Logger;

/** Utility class for badging the app icon. Gets the count from
 *  BadgeNumberChanger and passes it to the subclass to display.
 */
public abstract class Badger
{
  /**
   * Badge type flags are single bits, so they combine with | and are tested with &. ALL_BADGE is 1
   * | 2 | 4 = 7.
   */
  private static final Logger sLog = new Logger(Badger.class);

  public static final int NO_BADGE = 0;
  public static final int IM_BADGE = 1 << 0;
  public static final int MESSAGES_BADGE = 1 << 1;
  public static final int CALLS_BADGE = 1 << 2;
  public static final int ALL_BADGE = IM_BADGE | MESSAGES_BADGE | CALLS_BADGE;

  protected final BadgeNumberChanger mBadgeNumberChanger;
  protected final Context mContext;
  protected final String mBadgeName;

  private IMNotificationsChangedReceiver mIMNotificationsChangedReceiver;
  private MissedCallsChangedReceiver mMissedCallsChangedReceiver;
  private VoicemailsChangedReceiver mVoicemailsChangedReceiver;

  /**
   * Written by the background task and read on the main thread in onPostExecute, so every access
   * goes through mBadgeCountLock.
   */
  private int mBadgeCount;
  private final Object mBadgeCountLock = new Object();

  /**
   * Both fields are guarded by mPendingChangeLock. mPendingChange is true from when a task is
   * queued until it starts running in the background.
   */
  private UpdateBadgeCount mRunningUpdate;
  private boolean mPendingChange;
  private final Object mPendingChangeLock = new Object();

  private class UpdateBadgeCount extends AsyncTask<Void, Void, Void>
  {
    @Override
    protected Void doInBackground(Void... params)
    {
      // Cleared before reading the count, so a broadcast that arrives during getBadgeCount starts
      // a new task instead of being dropped.
      synchronized (mPendingChangeLock)
      {
        mPendingChange = false;
      }

      int badgeCount = mBadgeNumberChanger.getBadgeCount();

      // cancel(false) does not interrupt getBadgeCount, so a superseded task still finishes its
      // read. This check stops it from overwriting the count stored by its replacement.
      if (!isCancelled())
      {
        synchronized (mBadgeCountLock)
        {
          mBadgeCount = badgeCount;
        }
      }

      synchronized (mPendingChangeLock)
      {
        mRunningUpdate = null;
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void v)
    {
      int badgeCount;

      // AsyncTask only calls onPostExecute for tasks that were not cancelled, and runs it on the
      // main thread.
      synchronized (mBadgeCountLock)
      {
        badgeCount = mBadgeCount;
      }
      setBadgeCount(badgeCount);
    }
  }

  /** Registers for the broadcasts selected by the badgeTypes bit mask and
   *  sets the initial badge.
   */
  public Badger(Context context,
                BadgeNumberChanger changer,
                int badgeTypes,
                String badgeName)
  {
    mContext = context;
    mBadgeNumberChanger = changer;
    mBadgeName = badgeName;

    sLog.i("Construct badge:", badgeName);

    // Each receiver is created only when its bit is set. The others stay null, which onDestroy
    // relies on.
    if ((badgeTypes & MESSAGES_BADGE) != 0)
    {
      mVoicemailsChangedReceiver = new VoicemailsChangedReceiver();
      mVoicemailsChangedReceiver.register(mContext);
    }

    if ((badgeTypes & CALLS_BADGE) != 0)
    {
      mMissedCallsChangedReceiver = new MissedCallsChangedReceiver();
      mMissedCallsChangedReceiver.register(mContext);
    }

    if ((badgeTypes & IM_BADGE) != 0)
    {
      mIMNotificationsChangedReceiver = new IMNotificationsChangedReceiver();
      mIMNotificationsChangedReceiver.register(mContext);
    }

    // Initial badge set
    updateBadge();
  }

  public void onDestroy()
  {

    if (mVoicemailsChangedReceiver != null)
    {
      mVoicemailsChangedReceiver.unregister(mContext);
    }
    if (mMissedCallsChangedReceiver != null)
    {
      mMissedCallsChangedReceiver.unregister(mContext);
    }
    if (mIMNotificationsChangedReceiver != null)
    {
      mIMNotificationsChangedReceiver.unregister(mContext);
    }
  }


  /** Get badge number, update whatever represents that number (image, text, etc.).
   *  Called either on create or when a broadcast is received
   */
  public void updateBadge()
  {
    showBadge();
  }

  protected abstract void setBadgeCount(int badgeNumber);
  protected abstract boolean isBadgeReady();

  /** Kick off a new AsyncTask if there isn't already a change pending,
   *  cancelling any update that is still running.
   */
  public void showBadge()
  {
    sLog.i("Show badge:", mBadgeName, ", count:", mBadgeCount);

    // If the badge isn't ready to update yet, don't do anything
    if (!isBadgeReady())
    {
      return;
    }

    // If a queued task has not started yet, it will read the latest count anyway, so further
    // requests are ignored until it starts.
    synchronized (mPendingChangeLock)
    {
      if (!mPendingChange)
      {
        mPendingChange = true;
        if (mRunningUpdate != null)
        {
          // Lets the running read finish but discards its result, as checked in doInBackground.
          mRunningUpdate.cancel(false);
        }
        mRunningUpdate = new UpdateBadgeCount();
        mRunningUpdate.execute();
      }
    }
  }

  /** Hide the badge associated with this app, or don't show it at all
   */
  public abstract void hideBadge();

  /** Client class for getting updates whenever there are Voicemails,
   *  to trigger updateBadgeCount
   */
  private class VoicemailsChangedReceiver extends UpdateBadgeReceiver
  {
    public VoicemailsChangedReceiver()
    {
      super("Voicemails changed broadcast received");
    }

    @NonNull
    @Override
    protected IntentFilter getIntentFilter()
    {
      // Because this filter has a data scheme and authority, only broadcasts whose data URI has
      // the scheme and authority of CONTENT_URI are received. A broadcast with no data does not
      // match.
      IntentFilter intentFilter = new IntentFilter("com.cysadex.cp.Gamma.MESSAGES_CHANGED");
      intentFilter.addDataScheme(Constants.CONTENT_URI.getScheme());
      intentFilter.addDataAuthority(Constants.CONTENT_URI.getAuthority(), null);
      return intentFilter;
    }
  }

  /** Client class for getting updates whenever there are missed calls,
   *  to trigger updateBadgeCount
   */
  private class MissedCallsChangedReceiver extends UpdateBadgeReceiver
  {
    public MissedCallsChangedReceiver()
    {
      super("Missed calls changed broadcast received");
    }

    @NonNull
    @Override
    protected IntentFilter getIntentFilter()
    {
      return new IntentFilter("com.cysadex.cp.Gamma.NumMissedCallsChanged");
    }
  }

  /** Client class for getting updates whenever there are IM notifications,
   *  to trigger updateBadgeCount
   */
  private class IMNotificationsChangedReceiver extends UpdateBadgeReceiver
  {
    public IMNotificationsChangedReceiver()
    {
      super("IM Notifications changed broadcast received");
    }

    @NonNull
    @Override
    protected IntentFilter getIntentFilter()
    {
      return new IntentFilter("com.cysadex.cp.Gamma.NumIMNotificationsChanged");
    }
  }

  /**
   * A BroadcastReceiver that triggers a badge update when a broadcast is received
   */
  private abstract class UpdateBadgeReceiver extends AccessionMultiLocalBroadcastReceiver
  {
    private final String mLog;

    UpdateBadgeReceiver(String log)
    {
      mLog = log;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      sLog.i(mLog, " by ", mBadgeName);
      updateBadge();
    }
  }
}
