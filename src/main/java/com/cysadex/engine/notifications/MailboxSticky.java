package com.cysadex.engine.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.common.BrandingUtils;
import com.cysadex.engine.EngineContext;
import com.cysadex.global.frontend.SplashScreenActivity;
import com.cysadex.global.frontend.TabEnum;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.koin.java.KoinJavaComponent;

/**
 * State tracker that handles the fact that some notifications have to be sticky.
 * That is, once they have been raised they should not go away until explicitly
 * cancelled
 */
public abstract class MailboxSticky
{
    //===========================================================================
    // Internal classes
    //===========================================================================

    /**
     * Information about a mailbox
     */
    public static class Entry
    {
        /**
         * Not final, because updateMailboxId rewrites it. The value -1 means no particular
         * mailbox.
         */
        public long mailboxId;
        public final String mailboxNumber;

        Entry(long mailboxId1, String mailboxNumber1)
        {
            mailboxId = mailboxId1;
            mailboxNumber = mailboxNumber1;
        }

        @Override
        public String toString()
        {
            return "MailboxSticky.Entry [mailboxId=" + mailboxId + ", mailboxNumber=" + mailboxNumber + "]";
        }

        // the broadcast intent signalling a state change
        protected final Intent toIntent()
        {
            Intent intent = new Intent(
                "com.cysadex.cp.Gamma.NOTIF_BROADCAST");
            // Entries with no mailbox number, such as the network status one, broadcast without
            // the number extra.
            if (mailboxNumber != null)
            {
                intent.putExtra("com.cysadex.cp.Gamma.MailboxNumber", mailboxNumber);
            }
            return intent;
        }

        // convert the state to an Android notification
        protected Notification toNotification(EngineContext context)
        {
            // Every subclass entry that can be shown must override this.
            throw new UnsupportedOperationException("Unimplemented");
        }

        // build an Android notification on the standard (persistent) channel
        public static Notification buildNotification(
            EngineContext context,
            String text, String title, String ticker,
            int drawable, boolean ongoing,
            Intent intent, String deleteAction, long mailboxId)
        {
            sLog.i("Raising notification with standard channel (persistent)");
            // Notifications built without an explicit channel go on "persistent_channel".
            return buildNotification(context, text, title, ticker, drawable, ongoing, intent, deleteAction, mailboxId, "persistent_channel");
        }

        public static Notification buildNotification(
                EngineContext context,
                String text, String title, String ticker,
                int drawable, boolean ongoing,
                Intent intent, String deleteAction, long mailboxId, String channelId)
        {
            // A missing intent becomes an empty one, so PendingIntent.getActivity always has
            // something to wrap.
            if (intent == null)
            {
                intent = new Intent();
            }

            sLog.logShowNotification(intent, text, title);

            // Android specific

            PendingIntent contentIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, channelId)
                   .setContentIntent(contentIntent)
                   .setSmallIcon(drawable)
                   .setTicker(ticker)
                   // for the "extended notification view"
                   .setContentTitle(title)
                   .setContentText(text)
                   .setOngoing(ongoing);

            // The notification is built first, then the delete intent is set directly on the
            // result.
            Notification notif = notificationBuilder.build();

            // If a delete action is given, broadcast it with the mailbox ID
            // when the notification is dismissed
            if (deleteAction != null)
            {
                // build a new intent
                Intent deleteIntent = new Intent(deleteAction);
                // The dismiss broadcast carries the mailbox ID so its receiver knows which
                // mailbox's notification went away.
                deleteIntent.putExtra("com.cysadex.cp.Gamma.MailboxId", mailboxId);
                notif.deleteIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, 0);
            }

            return notif;
        }

        // given the actual tab and the tab to focus
        // create the intent
        protected static Intent buildIntent(Context context, TabEnum actualTab, TabEnum tabToFocus, long mailboxId)
        {
            Intent intent = null;
            // There are three cases, checked in order: a tab to open, else a tab to focus, else a
            // plain relaunch of the app. In the first two, a mailboxId of -1 means the extra is
            // left out.
            if (actualTab != null)
            {
                intent = new Intent(context, SplashScreenActivity.class);
                intent.setAction("com.cysadex.cp.Gamma.NOTIF_BROADCAST");
                intent.putExtra("com.cysadex.cp.Gamma.TabId", actualTab);
                // The timestamp category makes each intent distinct under Intent.filterEquals.
                // Each therefore gets its own PendingIntent instead of FLAG_UPDATE_CURRENT
                // overwriting the extras of an earlier one.
                intent.addCategory(String.valueOf(System.currentTimeMillis()));

                // When launching the SETTINGS tab with password reset enabled,
                // ask for the security email to be changed
                if (actualTab == TabEnum.SETTINGS &&
                        KoinJavaComponent.get(BrandingUtils.class).isPasswordResetEnabled())
                {
                    intent.putExtra("com.cysadex.cp.Gamma.ChangeSecurityEmail", true);
                }

                // Pass the mailbox ID on if we have a valid one
                if (mailboxId != -1L)
                {
                    intent.putExtra("com.cysadex.cp.Gamma.MailboxId", mailboxId);
                }
            }
            else if (tabToFocus != null)
            {
                intent = new Intent(context, SplashScreenActivity.class)
                    .setAction("com.cysadex.cp.Gamma.NOTIF_BROADCAST")
                    .putExtra("com.cysadex.cp.Gamma.TabIdToFocus", tabToFocus);
                if (mailboxId != -1L)
                {
                    intent.putExtra("com.cysadex.cp.Gamma.MailboxId", mailboxId);
                }
            }
            else
            {
                intent = new Intent(context, SplashScreenActivity.class);
                intent.setAction("com.cysadex.cp.Gamma.NOTIF_BROADCAST");
                // With the launcher category and these flags, the tap brings the app up as if
                // started from the home screen.
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            }

            return intent;
        }

        protected final String qualifyTitle(EngineContext context,
                                      String originalTitle,
                                      String mailboxNumber)
        {
            // The suffix stays empty when the number is null or only one mailbox exists. With two
            // mailboxes, title "Inbox" and number "123" give "Inbox - 123".
            String ticker = "";
            if (mailboxNumber != null)
            {
                // If there's more than one mailbox associated with this
                // user, then remember to add the mailbox title in the
                // notifications.
                Cursor c = context.getDb().getAllMailboxes();
                try
                {
                    if (c.getCount() > 1)
                    {
                        ticker = " - " + mailboxNumber;
                    }
                }
                finally
                {
                    // The cursor is closed even if getCount throws.
                    CloseableUtils.safeClose(c);
                }
            }
            return originalTitle + ticker;
        }
    }

    //===========================================================================
    // Data
    //===========================================================================

    // map for all existing notification state
    private final HashMap<Long, Entry> mMailboxMap;

    // map for notifications to be shown in the notification bar
    private final HashMap<Long, Entry> mMailboxNotificationMap;

    private static final Logger sLog = new Logger(MailboxSticky.class);

    //===========================================================================
    // Class implementation
    //===========================================================================

    public MailboxSticky()
    {
        mMailboxMap = new HashMap<>();
        mMailboxNotificationMap = new HashMap<>();
    }

    // implement the basic mechanisms of a sticky notification

    public synchronized void clearAll(Context context)
    {
        // remove all entries without broadcasting
        mMailboxMap.clear();
        mMailboxNotificationMap.clear();
    }

    public synchronized void clear(Context context, long mailboxId)
    {
        // A mailboxId of -1 clears the first entry found in the persistent map.
        Entry newResult = getSticky(mMailboxMap, mailboxId);
        if (newResult != null)
        {
            // remove the entry
            mMailboxMap.remove(Long.valueOf(newResult.mailboxId));
            // Both maps lose the entry. The broadcast goes out only if an entry existed.
            mMailboxNotificationMap.remove(Long.valueOf(newResult.mailboxId));

            // Broadcast the state change
            LocalBroadcastManager.getInstance(context).sendBroadcast(newResult.toIntent());
        }
    }

    /**
     * Clear the notification from the notification bar for some mailbox id.
     * @param context
     * @param mailboxId
     */
    public synchronized void clearNotifications(Context context, long mailboxId)
    {
        // Only the notification map is touched. The entry stays in the persistent map, so
        // triggered still returns it while triggeredNotification no longer does.
        Entry newResult = getSticky(mMailboxNotificationMap, mailboxId);
        if(newResult != null)
        {
            // Remove the notification from the map; after updateMailboxId it stays under the old id
            mMailboxNotificationMap.remove(Long.valueOf(mailboxId != -1L ? mailboxId : newResult.mailboxId));

            // Broadcast to the models to clear the relevant notifications
            LocalBroadcastManager.getInstance(context).sendBroadcast(newResult.toIntent());
        }
    }

    protected final synchronized void sendSticky(Context context, Entry newSticky)
    {
        // The same Entry object goes into both maps under its mailboxId. It replaces any earlier
        // entry for that mailbox.
        mMailboxMap.put(newSticky.mailboxId, newSticky);
        mMailboxNotificationMap.put(newSticky.mailboxId, newSticky);

        // Broadcast the state change
        LocalBroadcastManager.getInstance(context).sendBroadcast(newSticky.toIntent());
    }

    protected final synchronized Entry getSticky(HashMap<Long, Entry> map, long mailboxId)
    {
        // For -1, the first key of the persistent map is looked up in the given map. HashMap order
        // is unspecified, so with several mailboxes any of them may come back. The result is null
        // if that key is absent from the given map, even when other keys are present.
        if (mailboxId != -1L)
        {
            return map.get(Long.valueOf(mailboxId));
        }
        else
        {
            // No mailbox ID given: look up the first mailbox ID
            // in the persistent map.
            Iterator<Long> it;
            Entry result = null;

            for (it = mMailboxMap.keySet().iterator(); it.hasNext(); )
            {
                result = map.get(it.next());
                break;
            }
            return result;
        }
    }

    /**
     * The context is not used. -1 returns whichever mailbox getSticky finds first.
     */
    public final Entry triggeredNotification(Context context)
    {
        // Uses the "notification" map
        return triggered(mMailboxNotificationMap, -1L);
    }

    public final Entry triggered(Context context)
    {
        // Uses the "persistent" map
        return triggered(mMailboxMap, -1L);
    }

    public Entry triggered(Context context, long mailboxId)
    {
        // Uses the "persistent" map
        return triggered(mMailboxMap, mailboxId);
    }

    private Entry triggered(HashMap<Long, Entry> map, long mailboxId)
    {
        return (getSticky(map, mailboxId));
    }

    /**
     * Change the mailbox ID for a notification.
     * @param oldMailboxId
     * @param newMailboxId
     */
    public synchronized void updateMailboxId(long oldMailboxId, long newMailboxId)
    {
        // Only the persistent map is re-keyed. The notification map keeps its entry under
        // oldMailboxId, but since it is the same object, its mailboxId field now reads
        // newMailboxId.
        Entry e = mMailboxMap.get(oldMailboxId);

        if (e != null)
        {
            sLog.i("Updating " + e + " to use mailbox ID " + newMailboxId);
            e.mailboxId = newMailboxId;
            mMailboxMap.put(newMailboxId, mMailboxMap.get(oldMailboxId));
            mMailboxMap.remove(oldMailboxId);
        }
    }
}
