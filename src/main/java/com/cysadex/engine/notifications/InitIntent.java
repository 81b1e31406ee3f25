package com.cysadex.engine.notifications;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.EngineContext;
import com.cysadex.global.frontend.TabEnum;

/**
 *  Class that determines whether a notification of mailbox uninitialised needs to be
 *  shown to the user.
 */
public class InitIntent extends MailboxSticky
{
    //===========================================================================
    // Internal classes
    //===========================================================================

    /*
     * State of an uninitialised mailbox
     */
    public static class InitMailbox extends Entry
    {
        InitMailbox (long mailboxId, String mailboxNumber)
        {
            super(mailboxId, mailboxNumber);
        }

        @Override
        protected Notification toNotification(EngineContext context)
        {
            // The mailbox number is appended to the title only when more than one mailbox exists.
            String title = qualifyTitle(
                context, context.getString(R.string.nb_not_init_title), mailboxNumber);
            String text = context.getString(R.string.nb_not_init_text);
            // Unlike the mailbox-full notification, the ticker shows the body text rather than the
            // title.
            String ticker = text;
            int drawable = R.drawable.notify_icon_mailbox_issue;
            // The notification is ongoing, with no delete action. It stays until cleared in code.
            boolean ongoing = true;
            Intent intent = buildIntent(context, TabEnum.INBOX, null, mailboxId);
            String deleteAction = null;

            return buildNotification(
                context, text, title, ticker, drawable, ongoing, intent, deleteAction, mailboxId);
        }
    }

    //===========================================================================
    // Class implementation
    //===========================================================================
    private boolean mSuperCleared = false;

    private static InitIntent sInstance;

    public static synchronized InitIntent get()
    {
        if (sInstance == null)
        {
            sInstance = new InitIntent();
        }

        return sInstance;
    }

    // does the normal clear but also sets a guard that
    // blocks future "sends"
    public synchronized void superClear(Context context, long mailboxId)
    {
        clear(context, mailboxId);
        // The flag is set after the clear, so the clear itself broadcasts normally. Until
        // clearOnLogout or clearAll resets the flag, send does nothing.
        mSuperCleared = true;
    }

    // does the normal clear and lifts the guard set by superClear
    public synchronized void clearOnLogout(Context context, long mailboxId)
    {
        clear(context, mailboxId);
        mSuperCleared = false;
    }

    // explicit clear!
    @Override
    public synchronized void clearAll(Context context)
    {
        super.clearAll(context);
        // Unlike the base clearAll, this also lifts the superClear guard, so later sends raise the
        // notification again.
        mSuperCleared = false;
    }

    public synchronized void send(Context context, long mailboxId, String mailboxNumber)
    {
        // if we have been super cleared, result in a no op
        if (mSuperCleared)
        {
            return;
        }

        // This replaces any entry for this mailbox and broadcasts, even if the state is unchanged.
        sendSticky(context, new InitMailbox(mailboxId, mailboxNumber));
    }
}
