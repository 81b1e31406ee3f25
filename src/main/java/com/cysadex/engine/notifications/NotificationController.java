/*
 * Routes broadcast events to the notification trackers and posts or cancels their notifications
 * through the system NotificationManager. onCreate must run first: it stores the engine context,
 * takes the shared trackers from it, builds a fresh CallStateNotifier, registers three receivers
 * and wipes every notification when the database holds no mailboxes. Mailbox and message changes
 * re-evaluate the new-message tracker, call-state broadcasts go to the CallStateNotifier, and
 * clear actions update sticky or database state. Each tracker evaluation runs through an
 * EvaluateNotificationTask that reports back via setNotification or clearNotification. onDestroy
 * unregisters the receivers and nulls the manager and trackers.
 */
package com.cysadex.engine.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;

import androidx.annotation.NonNull;

import com.cysadex.common.AccessionMultiLocalBroadcastReceiver;
import com.cysadex.common.Constants;
import com.cysadex.engine.EngineContext;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.util.CloseableUtils;

public class NotificationController
{
  private static final Logger sLog = new Logger(NotificationController.class);
  /**
   * Shared by every instance: built on the first onCreate and reused on later ones.
   */
  private static IntentFilter sDestroyFilter = null;

  /**
   * Assigned only in onCreate; every other method reads it, so none may be called before onCreate.
   */
  private EngineContext mContext;

  private NotificationManager mNotificationManager;

  /* Notification trackers */
  private AbstractNotificationTracker mNewTracker;
  /**
   * The three trackers come from the engine context and are nulled in onDestroy;
   * evaluateNotifications skips a null tracker.
   */
  private AbstractNotificationTracker mMissedTracker;
  private AbstractNotificationTracker mOngoingTracker;
  private CallStateNotifier mCallStateNotifier;

  /**
   * This receiver is registered on create and is only unregistered on destroy.  It re-evaluates
   * the new message notification whenever mailboxes or messages change.
   */
  private final AccessionMultiLocalBroadcastReceiver mCreateReceiver =
    new AccessionMultiLocalBroadcastReceiver()
  {
    @Override
    @NonNull
    protected IntentFilter getIntentFilter()
    {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.cysadex.cp.Gamma.MAILBOXES_CHANGED");
      filter.addAction("com.cysadex.cp.Gamma.MESSAGES_CHANGED");
      // Both actions match only when the intent data carries the content URI's scheme and
      // authority; the null port accepts any port.
      filter.addDataScheme(Constants.CONTENT_URI.getScheme());
      filter.addDataAuthority(Constants.CONTENT_URI.getAuthority(), null);

      return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      sLog.d("onReceive ", intent);
      // Mailbox and message changes affect only the new-message notification, so the other
      // trackers are left alone.
      evaluateNotifications(mNewTracker);
    }
  };

  /**
   * Registered through the context rather than the local-broadcast helper; it handles the two
   * clear actions, which it logs as the user pressing clear.
   */
  private final BroadcastReceiver mDestroyReceiver = new BroadcastReceiver()
  {

    @Override
    public void onReceive(Context context, Intent intent)
    {
      sLog.d("onReceive ", intent);

      if ("com.cysadex.cp.Gamma.DESTROY_CALL_NOTIFICATION".equals(intent.getAction()))
      {
        sLog.user("Pressed clear for call notification");

        // A missing extra gives -1, which is passed on unchanged.
        long mailboxId = intent.getLongExtra("com.cysadex.cp.Gamma.MailboxId", -1);
        MissedCallIntent.get().clear(context, mailboxId);
      }
      else if ("com.cysadex.cp.Gamma.DESTROY_VM_NOTIFICATION".equals(intent.getAction()))
      {
        sLog.user("Pressed clear for vm notification");

        long mailboxId = intent.getLongExtra("com.cysadex.cp.Gamma.MailboxId", -1);
        // Clearing a voicemail notification updates the mailbox's visible time in the database
        // instead of clearing a sticky entry.
        mContext.getDb().updateMailboxVisibleTime(mailboxId);
      }
    }
  };

  private final AccessionMultiLocalBroadcastReceiver mCallStateReceiver =
    new AccessionMultiLocalBroadcastReceiver()
  {
    @Override
    @NonNull
    protected IntentFilter getIntentFilter()
    {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.cysadex.cp.Gamma.CALL_STATUS");
      filter.addAction("com.cysadex.cp.Gamma.NOTIF_BROADCAST");
      filter.addAction("com.cysadex.cp.Gamma.pjsip.action.CALL_STATE");
      return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      sLog.d("Call state received action ", action);
      if ("com.cysadex.cp.Gamma.CALL_STATUS".equals(action))
      {
        sLog.i("Global call state changed");
        mCallStateNotifier.evaluate(intent);
      }
      else if ("com.cysadex.cp.Gamma.NOTIF_BROADCAST".equals(action))
      {
        sLog.i("Generic notification broadcast intent");
        // Refresh the call state notifier from the current registration state, then recreate the
        // ongoing and missed call notifications
        SoftphoneStatusIntent.SoftphoneStatusMailbox mailbox =
          (SoftphoneStatusIntent.SoftphoneStatusMailbox) SoftphoneStatusIntent.get().triggered(mContext);
        // triggered may return null when there is no softphone status entry; the registration
        // refresh is then skipped, but both trackers are still re-evaluated.
        if (mailbox != null)
        {
          mCallStateNotifier.registrationStateChange(mailbox.getState());
        }

        evaluateNotifications(mOngoingTracker);
        evaluateNotifications(mMissedTracker);
      }
      else if ("com.cysadex.cp.Gamma.pjsip.action.CALL_STATE".equals(action))
      {
        // A missing extra gives -1, which goes unchanged to both the log helper and the notifier.
        int state = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_STATE", -1);
        sLog.i("Call state changed: ", PJSUA.callStateToString(state));
        mCallStateNotifier.softphoneCallStateChange(state);
      }
    }
  };

  public void onCreate(EngineContext context)
  {
    mContext = context;

    // Get the notification manager
    mNotificationManager =
      (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

    // Get the notification trackers from the engine context.
    mNewTracker = mContext.getNewNotificationTracker();
    mMissedTracker = mContext.getMissedNotificationTracker();
    mOngoingTracker = mContext.getOngoingNotificationTracker();
    // Unlike the trackers, a new notifier is built on each onCreate, so state from an earlier
    // notifier does not carry over.
    mCallStateNotifier = new CallStateNotifier(mContext);

    // Register the destroy receiver
    if (sDestroyFilter == null)
    {
      sDestroyFilter = new IntentFilter();
      sDestroyFilter.addAction("com.cysadex.cp.Gamma.DESTROY_CALL_NOTIFICATION");
      sDestroyFilter.addAction("com.cysadex.cp.Gamma.DESTROY_VM_NOTIFICATION");
    }

    // The destroy receiver uses the static filter, while the other two supply their own filters
    // through getIntentFilter.
    mContext.registerReceiver(mDestroyReceiver, sDestroyFilter);
    mCreateReceiver.register(mContext);
    mCallStateReceiver.register(mContext);

    // If there is no account then clear notifications.
    Cursor cursor = null;
    try
    {
      cursor = mContext.getDb().getAllMailboxes();

      // Zero mailbox rows is taken to mean there is no account.
      if (cursor.getCount() == 0)
      {
        clearAllNotifications();
      }
    }
    finally
    {
      // Runs even if getCount or clearing throws, so the cursor is always handed back.
      CloseableUtils.safeClose(cursor);
    }
  }

  public void onLogout(long mailboxId)
  {
    // Clear appropriate sticky notifications for the given mailbox
    ErrorsIntent.get().clearCFSError(mContext, mailboxId);
    ErrorsIntent.get().clearEASError(mContext, mailboxId);
    FullIntent.get().clear(mContext, mailboxId);
    InitIntent.get().clearOnLogout(mContext, mailboxId);
    SecurityEmailIntent.get().clearOnLogout(mContext, mailboxId);
    SoftphoneStatusIntent.get().clear(mContext, mailboxId);
    CallManagerStatusIntent.get().clear(mContext, mailboxId);

    // The call-state notifier is cleared as a whole, not per mailbox.
    mCallStateNotifier.clear();

  }

  public void onDestroy()
  {
    sLog.d("onDestroy");

    // Assumes the receivers were registered in onCreate.
    mContext.unregisterReceiver(mDestroyReceiver);
    mCreateReceiver.unregister(mContext);
    mCallStateReceiver.unregister(mContext);

    // After this, evaluateNotifications does nothing and getOngoingNotification returns null,
    // because both check the trackers for null.
    mNotificationManager = null;
    mNewTracker = null;
    mMissedTracker = null;
    mOngoingTracker = null;
  }

  /*
   * Clear all possible notification types.  This is used to delete all notifications when there
   * is no account.
   */
  private void clearAllNotifications()
  {
    sLog.i("Clear all notifications");

    // Clear sticky broadcasts first
    MailboxSticky[] stickys = { ErrorsIntent.get(),
                                FullIntent.get(),
                                InitIntent.get(),
                                SecurityEmailIntent.get(),
                                MissedCallIntent.get(),
                                NetworkStatusIntent.get(),
                                PasswordIntent.get(),
                                SoftphoneStatusIntent.get(),
                                CallManagerStatusIntent.get() };

    // Every sticky type is cleared across all mailboxes before the visible notifications are
    // cancelled.
    for (MailboxSticky s : stickys)
    {
      s.clearAll(mContext);
    }

    mCallStateNotifier.clear();

    // Clear the notifications themselves
    mNotificationManager.cancel(mNewTracker.getId().ordinal());
    // The IDs are enum ordinals, the same scheme setNotification uses, so each cancel hits what
    // notify posted.
    mNotificationManager.cancel(mMissedTracker.getId().ordinal());
    mNotificationManager.cancel(mOngoingTracker.getId().ordinal());
    mNotificationManager.cancel(mCallStateNotifier.getId().ordinal());
  }

  /*
   * Package method for use by notification trackers to tell the notification controller that it
   * should re-evaluate if a notification should be shown, and what content the notification should
   * have.
   */
  /* package */void evaluateNotifications(AbstractNotificationTracker tracker)
  {
    if (tracker != null)
    {
      EvaluateNotificationTask task = new EvaluateNotificationTask(tracker, this);
      // A new task is made on each call and handed to the tracker before it is executed.
      tracker.setEvaluationTask(task);
      task.execute();
    }
  }

  /*
   * Set or clear the Notification based on the new state
   */
  protected void setNotification(NotificationID id, Notification notification)
  {
    sLog.i("Set notification: ", id);
    // The NotificationID ordinal is the system ID, so reordering the enum constants would change
    // the IDs of notifications already posted.
    mNotificationManager.notify(id.ordinal(), notification);
  }

  protected void clearNotification(NotificationID id)
  {
    sLog.i("Clear notification: ", id);

    mNotificationManager.cancel(id.ordinal());
  }

  public Notification getOngoingNotification()
  {
    // mOngoingTracker is set to null when shutting down. In that case return null.
    return mOngoingTracker == null ? null : mOngoingTracker.getNotification();
  }

  public void updateMailboxId(long oldMailboxId, long newMailboxId)
  {
    sLog.i("Update mailbox ID from " + oldMailboxId + " to " + newMailboxId);
    // Only the three trackers are told of the ID change; the call-state notifier is not.
    mNewTracker.updateMailboxId(oldMailboxId, newMailboxId);
    mMissedTracker.updateMailboxId(oldMailboxId, newMailboxId);
    mOngoingTracker.updateMailboxId(oldMailboxId, newMailboxId);
  }
}
