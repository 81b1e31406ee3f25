/*
 * Keeps one sticky entry per mailbox saying its password is needed or its account is blocked. A
 * preference holds whether the last logout was user driven, so a later non-user-driven send is
 * upgraded and stays suppressed. toNotification builds nothing for a user-driven entry, and a
 * blocked entry gets its own text. Sends, clears and notification building all lock the singleton
 * instance, so entry flags are read and written under one lock.
 */
package com.cysadex.engine.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Constants;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.EngineContext;
import com.cysadex.log.Logger;

import org.koin.java.KoinJavaComponent;

public class PasswordIntent extends MailboxSticky
{
  /**
   * Created lazily in get under the class lock and never replaced.
   */
  private static PasswordIntent sInstance;
  private static final Logger sLog = new Logger(PasswordIntent.class);

  /*
   * Preference remembering that the last logout was user driven, so that a restored password
   * notification stays user driven.
   */
  private static final String PREF_USER_DRIVEN_LOGOUT = "user_driven_logout";

  public static synchronized PasswordIntent get()
  {
    if (sInstance == null)
    {
      sInstance = new PasswordIntent();
    }
    return sInstance;
  }

  public synchronized void sendAccountBlocked(Context context, long mailboxId, String mailboxNumber)
  {
    // Built as non-user-driven so that toNotification produces the blocked notification.
    PasswordMailbox mailboxEntry = new PasswordMailbox(mailboxId, mailboxNumber, false);
    mailboxEntry.mAccountBlocked = true;

    sendSticky(context, mailboxEntry);
    // Written as false rather than removed. send() reads the stored value.
    Constants.putBoolean(context, PREF_USER_DRIVEN_LOGOUT, false);
  }

  public synchronized void send(Context context, long mailboxId, String mailboxNumber, boolean userDriven)
  {
    sLog.i("Send password expiry intent");
    // The mailbox's current entry if one is held, otherwise null.
    PasswordMailbox entry = (PasswordMailbox) triggered(context);
    // If we don't have an existing entry...
    if (entry == null)
    {
      sLog.d("No existing mailbox");

      // If a user driven logout was saved previously, regard this as a user driven logout.
      if (!userDriven && Constants.getBoolean(context, PREF_USER_DRIVEN_LOGOUT, false))
      {
        sLog.d("Restoring previously saved user action");
        userDriven = true;
      }

      // Store our potentially updated userDriven status
      entry = new PasswordMailbox(mailboxId, mailboxNumber, userDriven);
      sendSticky(context, entry);
    }
    else if (!entry.mUserDriven && userDriven)
    {
      /*
       * The entry is a non-user driven logout.  Remove the sticky broadcast, then make the
       * entry user driven and replace the notification.
       */
      sLog.d("Got an existing mailbox but need to update userdriven state");
      clear(context, mailboxId);

      // The same entry object is changed and resent after being cleared.
      entry.mUserDriven = userDriven;
      sendSticky(context, entry);
    }

    // Remember a user driven logout so that the notification remains suppressed
    if (entry.mUserDriven)
    {
      Constants.putBoolean(context, PREF_USER_DRIVEN_LOGOUT, true);
    }
  }

  @Override
  public synchronized void clearAll(Context context)
  {
    super.clearAll(context);
    // Removing the flag lets the next send start from the value passed in.
    Constants.remove(context, PREF_USER_DRIVEN_LOGOUT);
  }

  @Override
  public synchronized void clear(Context context, long mailboxId)
  {
    super.clear(context, mailboxId);
    Constants.remove(context, PREF_USER_DRIVEN_LOGOUT);
  }

  public class PasswordMailbox extends MailboxSticky.Entry
  {
    private boolean mUserDriven;
    private boolean mAccountBlocked;

    PasswordMailbox(long mailboxId, String mailboxNumber, boolean userDriven)
    {
      super(mailboxId, mailboxNumber);
      mUserDriven = userDriven;
    }

    @Override
    protected Notification toNotification(EngineContext context)
    {
      // Locks the outer singleton, so the flags match what send and sendAccountBlocked last wrote.
      synchronized (PasswordIntent.this)
      {
        sLog.d("toNotification");
        Notification toReturn = null;

        if (!mUserDriven)
        {
          sLog.d("Password intent is non-user driven, create notification");
          Intent intent = buildIntent(context, null, null, mailboxId);
          // Blocked text wins over the password text whenever mAccountBlocked is set.
          toReturn = mAccountBlocked
            ? buildAccountBlockedNotification(context, intent)
            : buildPasswordNeededNotification(context, intent);
        }

        return toReturn;
      }
    }

    private Notification buildPasswordNeededNotification(EngineContext context, Intent intent)
    {
      int res = R.string.notification_pw_login;
      // Uses the PIN wording when PIN and password are synced.
      if (Constants.getBoolean(context, "com.cysadex.cp.Gamma.SyncPINAndPassword", false))
      {
        res = R.string.notification_pin_login;
      }

      CommPortalPhoneNumberUtil phoneNumberUtil = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);
      // The mailbox number is formatted for display and placed into the chosen string.
      String body = context.getString(res, phoneNumberUtil.formatNumberToDisplay(mailboxNumber));
      String tickerString = body;
      String title = context.getString(R.string.notification_login_title);

      return this.buildNotification(context,
                                    body,
                                    title,
                                    tickerString,
                                    R.drawable.notify_icon_error,
                                    true,
                                    intent,
                                    null,
                                    mailboxId);
    }

    private Notification buildAccountBlockedNotification(EngineContext context, Intent intent)
    {
      // The brand name is the format argument for the title.
      String title = context.getString(R.string.notification_title_account_blocked, context.getString(R.string.BRAND_NAME));
      String body = context.getString(R.string.notification_body_account_blocked);
      // The body is reused as the ticker text.
      return this.buildNotification(context,
                                    body,
                                    title,
                                    body,
                                    R.drawable.notify_icon_error,
                                    true,
                                    intent,
                                    null,
                                    mailboxId);
    }

    @Override
    public String toString()
    {
      return super.toString() + " User driven " + mUserDriven;
    }

    public boolean isBlocked()
    {
      return mAccountBlocked;
    }
  }
}
