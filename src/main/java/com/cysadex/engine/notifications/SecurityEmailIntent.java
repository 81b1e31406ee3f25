/*
 * Keeps a sticky entry per mailbox reporting that the security email address is not set, through a
 * lazily created singleton. send always posts a new entry without checking for an existing one,
 * and logout simply clears that mailbox's entry. The entry's notification opens the settings
 * screen.
 */
package com.cysadex.engine.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.EngineContext;
import com.cysadex.log.Logger;
import com.cysadex.settings.frontend.SettingsActivity;

/*
 * This class is used to manage a sticky intent that says that the user's security email address is not set.
 */
public class SecurityEmailIntent extends MailboxSticky
{
  private static final Logger sLog = new Logger(SecurityEmailIntent.class);

  private static SecurityEmailIntent sInstance;

  /*
   * Get the intent singleton
   */
  static public synchronized SecurityEmailIntent get()
  {
    if (sInstance == null)
    {
      sLog.d("Creating new instance of SecurityEmailIntent");
      sInstance = new SecurityEmailIntent();
    }

    return sInstance;
  }

  /**
   * Takes the singleton lock, then does no more than a plain clear.
   */
  synchronized public void clearOnLogout(Context context, long mailboxId)
  {
    clear(context, mailboxId);
  }

  public void send(Context context, long mailboxId, String mailboxNumber)
  {
    sLog.d("Sending security email notification intent");
    SetSecurityEmail entry = new SetSecurityEmail(mailboxId, mailboxNumber);
    sendSticky(context, entry);
  }

  public static class SetSecurityEmail extends MailboxSticky.Entry
  {
    SetSecurityEmail(long mailboxId, String mailboxNumber)
    {
      super(mailboxId, mailboxNumber);
    }

    @Override
    protected Notification toNotification(EngineContext context)
    {
      sLog.d("Creating missing security email notification");

      // Create the notification resources.
      String title = context.getString(R.string.security_email_not_set_title);
      // The title is qualified with the mailbox number.
      title = qualifyTitle(context, title, mailboxNumber);

      String body = context.getString(R.string.security_email_not_set_text);
      String tickerString = body;
      // Tapping opens SettingsActivity directly instead of an intent from buildIntent.
      Intent intent = new Intent(context, SettingsActivity.class);

      Notification n = buildNotification(context,
                                         body,
                                         title,
                                         tickerString,
                                         R.drawable.notify_icon_mailbox_issue,
                                         true,
                                         intent,
                                         null,
                                         mailboxId);


      return n;
    }
  }
}
