package com.cysadex.engine.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cysadex.call.RegistrationStateListener;
import com.cysadex.common.Utils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.EngineContext;
import com.cysadex.log.Logger;
import com.cysadex.permissions.PermissionsHelper;

/*
 * This class is used to tell whether there is an issue with the softphone's status
 */
public class SoftphoneStatusIntent extends MailboxSticky
{

  private static SoftphoneStatusIntent sInstance;
  private static final Logger sLog = new Logger(SoftphoneStatusIntent.class);

  public static synchronized SoftphoneStatusIntent get()
  {
    if (sInstance == null)
    {
      sInstance = new SoftphoneStatusIntent();
    }
    return sInstance;
  }

  /**
   * Returns the live entry when one is triggered for the mailbox, so callers change it in place. A
   * new entry starts INACTIVE with no transport failure, and display is only used then.
   */
  private SoftphoneStatusMailbox getCurrentMailbox(Context context, long mailboxId, String display)
  {
    // Get the most current entry for a given mailbox, or make one if it doesn't exist
    SoftphoneStatusMailbox m = (SoftphoneStatusMailbox) triggered(context, mailboxId);
    if (m == null)
    {
      m = new SoftphoneStatusMailbox(mailboxId, display);
    }

    return m;
  }

  public class SoftphoneStatusMailbox extends MailboxSticky.Entry
  {
    /**
     * Starting INACTIVE means the first send of INACTIVE for a new mailbox changes nothing and
     * sends no sticky.
     */
    private RegistrationStateListener.RegistrationState mState = RegistrationStateListener.RegistrationState.INACTIVE;

    // Whether the last failed REGISTER had transport error
    private boolean mTransportFailed = false;

    SoftphoneStatusMailbox(long mailboxId, String display)
    {
      super(mailboxId, display);
    }

    @Override
    protected Notification toNotification(EngineContext context)
    {
      return toNotification(context, false);
    }

    protected Notification toNotification(EngineContext context, boolean okToShowUI)
    {
      Notification notification = null;
      // No notification of any kind unless the account allows VoIP.
      if (Utils.isAccountVoipAllowed(context))
      {
        synchronized (SoftphoneStatusIntent.this)
        {
          // If we have a transport failure and a registered state, return a custom notification,
          // even if the state normally doesn't cause a notification to be generated.
          if ((mTransportFailed) && (mState == RegistrationStateListener.RegistrationState.ACTIVE))
          {
            sLog.d("Needs notification for transport failure");

            Intent intent = buildIntent(context, null, null, mailboxId);
            String display = context.getString(R.string.BRAND_NAME);
            String body = context.getString(R.string.notify_trans_fail_text);
            String title = context.getString(R.string.notify_trans_fail_title, display);
            notification = buildNotification(context,
                                             body,
                                             title,
                                             null,
                                             R.drawable.notify_icon_issue,
                                             true,
                                             intent,
                                             null,
                                             mailboxId);
          }
          else if (mState.needsNotify() || (okToShowUI && (mState == RegistrationStateListener.RegistrationState.ACTIVE)))
          {
            sLog.d("Needs notification");
            String body = mState.getNotificationBody(context);

            String title = mState.getNotificationTitle(context);
            String ticker = mState.getNotificationTicker(context);
            int icon = mState.getIcon();

            Intent intent = buildIntent(context, null, null, mailboxId);

            NotificationManager nm =
              (NotificationManager) context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(PermissionsHelper.NOTIFICATION_LOGGED_OUT);

            notification = buildNotification(context,
                                             body,
                                             title,
                                             ticker,
                                             icon,
                                             true,
                                             intent,
                                             null,
                                             mailboxId);
          }
        }
      }
      return notification;
    }

    public RegistrationStateListener.RegistrationState getState()
    {
      // Synchronized on the outer instance, like send, so the read matches the latest write.
      synchronized (SoftphoneStatusIntent.this)
      {
        return mState;
      }
    }
  }

  /*
   *
   * send - used to send a sticky intent
   *
   * Send the 'sticky' intent for the specified "state".
   * This replaces any previous 'sticky' intent for that mailbox with the current one.
   *
   */
  public synchronized void send(Context context, long mailboxId, String display, RegistrationStateListener.RegistrationState state)
  {
    sLog.d("send ", state, " for mailboxId ", mailboxId);

    SoftphoneStatusMailbox entry = getCurrentMailbox(context, mailboxId, display);
    // Don't do anything if the new state is the same as the old state
    if (state != entry.mState)
    {
      entry.mState = state;

      // In these notifications we only care about transport failure while we are registered, so
      // when we are not registered clear any cached transport failure.
      if (state != RegistrationStateListener.RegistrationState.ACTIVE)
      {
        // Leaving ACTIVE resets the flag, so an old failure does not reappear on the next
        // registration.
        entry.mTransportFailed = false;
      }

      sendSticky(context, entry);
    }
  }

  /*
   * raiseTransportFailure - used to tell the broadcaster that we have detected a failure in the
   * transport layer
   */
  public synchronized void raiseTransportFailure(Context context,
                                                 long mailboxId,
                                                 String display,
                                                 boolean failed)
  {
    sLog.d("raiseTransportFailure");

    SoftphoneStatusMailbox entry = getCurrentMailbox(context, mailboxId, display);
    // An unchanged flag sends nothing. A failure raised while not ACTIVE is kept and shows once
    // send moves the state to ACTIVE.
    if (entry.mTransportFailed != failed)
    {
      // Only send the broadcast if the failure state has changed
      entry.mTransportFailed = failed;
      sendSticky(context, entry);
    }
  }
}
