/*
 * Records and renders sticky notifications for a mailbox that is full or nearly full. send wraps
 * the mailbox id, number and flag in a FullMailbox and passes it to sendSticky, which stores it in
 * both inherited maps under the mailbox id and sends a local broadcast. The Android notification
 * is built only later, when toNotification is called on the stored entry. All callers share one
 * instance through get, so the sticky state lives in that instance's maps.
 */
package com.cysadex.engine.notifications;

import android.app.Notification;
import android.content.Context;

import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.EngineContext;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.log.Logger;

/**
 *  Class that determines whether a notification of mailbox full or mailbox nearly full
 *  needs to be shown.
 */
public class FullIntent extends MailboxSticky
{
    //===========================================================================
    // Internal classes
    //===========================================================================

    /*
     * State of a full or nearly full mailbox
     */
    public static class FullMailbox extends Entry
    {
        /**
         * True selects the nearly-full texts and the issue icon. False selects the full texts and
         * the error icon.
         */
        private final boolean mOnlyNearly; // only nearly full

        private FullMailbox (long mailboxId, String mailboxNumber, boolean onlyNearly)
        {
            super(mailboxId, mailboxNumber);
            mOnlyNearly = onlyNearly;
        }

        @Override
        protected Notification toNotification(EngineContext context)
        {
            sLog.d("build full notification for mailbox ", this.toString());

            String contentTitle;
            String contentText;
            String tickerText;
            int drawable;

            // Both branches reuse the title as the ticker text.
            if (!mOnlyNearly)
            {
                //Mailbox full
                sLog.d("Mailbox full");
                contentTitle = context.getString(R.string.notification_full_title);
                contentText = context.getString(R.string.notification_full_text);
                tickerText = contentTitle;
                drawable = R.drawable.notify_icon_mailbox_error;
            }
            else
            {
                //Mailbox nearly full
                sLog.d("nearly full mailbox");
                contentTitle = context.getString(R.string.notification_nearlyfull_title);
                contentText = context.getString(R.string.notification_nearlyfull_text);
                tickerText = contentTitle;
                drawable = R.drawable.notify_icon_mailbox_issue;
            }

            // ongoing is true, so the notification stays in the bar. A null delete action means
            // dismissing it sends no broadcast. With actualTab INBOX and no tab to focus,
            // buildIntent opens SplashScreenActivity on the inbox tab and adds the mailbox id
            // unless it is -1.
            return buildNotification(
                    context,
                    contentText,
                    contentTitle,
                    tickerText,
                    drawable,
                    true,
                    buildIntent(context, TabEnum.INBOX, null, mailboxId),
                    null,
                    mailboxId);
        }
    }

    //===========================================================================
    // Class implementation
    //===========================================================================

    private static final Logger sLog = new Logger(FullIntent.class);

    private static FullIntent sInstance;

    /**
     * Creation is synchronized so that concurrent first callers get the same instance, and with it
     * the same sticky maps.
     */
    public static synchronized FullIntent get()
    {
        if (sInstance == null)
        {
            sInstance = new FullIntent();
        }
        return sInstance;
    }

    /**
     * @param mailboxId the unique ID of the mailbox to which the notification
     *                  corresponds.
     * @param onlyNearly if mailbox nearly full
     */
    public void send(Context context,
                     Long mailboxId,
                     String mailboxNumber,
                     boolean onlyNearly)
    {
        sLog.d("send");

        // mailboxId is a Long unboxed into the long constructor parameter, so passing null throws
        // NullPointerException here.
        FullMailbox fullMailbox =
            new FullMailbox(mailboxId, mailboxNumber, onlyNearly);

        // A later call for the same mailbox id replaces the earlier entry, so a full report
        // overrides a nearly-full one and the reverse.
        sendSticky(context, fullMailbox);
    }
}
