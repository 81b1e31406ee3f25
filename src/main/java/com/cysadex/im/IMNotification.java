/*
 * Posts or removes a mailbox's two notifications, based on counts read from the content providers.
 * Unread messages come from IMUtils.getUnreadCount, and requests are conversation rows with type 2
 * and acked 0. A count of zero cancels the notification; any other count reposts it with a plural
 * title that shows the count. Every post and cancel is followed by a local broadcast so listeners
 * can recount.
 */
package com.cysadex.im;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.common.Constants;
import com.cysadex.common.ManagedCursor;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.notifications.NotificationChannelManager;
import com.cysadex.log.Logger;

/**
 * The notifications for unread chat messages and for unanswered contact (roster) requests of one
 * mailbox. Tapping either opens the Chats tab; dismissing it acknowledges what it showed.
 */
public class IMNotification implements IMNotificationInterface {
    private static final Logger sLog = new Logger(IMNotification.class);

    /**
     * The two ids differ so each notification replaces only itself; they are also used as
     * PendingIntent request codes in show.
     */
    private static final int CHAT_NOTIFICATION_ID = 12130;
    private static final int ROSTER_NOTIFICATION_ID = 12131;

    private final Context mContext;
    private final long mMailboxId;

    public IMNotification(Context context, long mailboxId) {
        // Keeping the application context means this object does not hold on to an activity; the
        // given context is used only when there is no application context.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mMailboxId = mailboxId;
    }

    @Override
    public void showChatNotification(boolean alert) {
        int unread = IMUtils.getUnreadCount(mContext);
        sLog.i("showChatNotification unread ", unread, " alert ", alert);
        if (unread == 0) {
            cancel(CHAT_NOTIFICATION_ID);
        } else {
            show(CHAT_NOTIFICATION_ID,
                 mContext.getResources().getQuantityString(R.plurals.im_notification_new_messages, unread, unread),
                 Constants.ACTION_ACKNOWLEDGE_CHATS,
                 alert);
        }
    }

    @Override
    public void showRosterNotification(boolean alert) {
        int requests = 0;
        // The count is of matching rows, not of distinct contacts.
        try (Cursor c = ManagedCursor.query(mContext.getContentResolver(),
                                            IMProvider.CONVERSATION_CONTENT_URI,
                                            new String[] { "_id" },
                                            "type=? AND acked=?",
                                            new String[] { "2", "0" },
                                            null)) {
            if (c != null) {
                requests = c.getCount();
            }
        }
        sLog.i("showRosterNotification requests ", requests, " alert ", alert);
        if (requests == 0) {
            cancel(ROSTER_NOTIFICATION_ID);
        } else {
            show(ROSTER_NOTIFICATION_ID,
                 mContext.getResources().getQuantityString(R.plurals.im_notification_contact_requests, requests, requests),
                 Constants.ACTION_ACKNOWLEDGE_ROSTER_REQUESTS,
                 alert);
        }
    }

    public void clearAllNotifications() {
        sLog.i("clearAllNotifications");
        cancel(CHAT_NOTIFICATION_ID);
        cancel(ROSTER_NOTIFICATION_ID);
    }

    private void show(int id, String title, String ackAction, boolean alert) {
        // The channel is checked before building, since from Android 8 a notification posted to a
        // channel that does not exist is not shown.
        NotificationChannelManager.checkImNotificationChannel(mContext);

        // Using the notification id as the request code keeps the two notifications'
        // PendingIntents apart; FLAG_UPDATE_CURRENT refreshes an existing one instead of keeping
        // stale extras.
        PendingIntent contentIntent = PendingIntent.getActivity(
            mContext, id, IMUtils.getChatsIntent(mContext, mMailboxId), PendingIntent.FLAG_UPDATE_CURRENT);
        // Dismissing the notification starts AccessionService with the acknowledge action passed
        // in, ACTION_ACKNOWLEDGE_CHATS or ACTION_ACKNOWLEDGE_ROSTER_REQUESTS.
        PendingIntent deleteIntent = PendingIntent.getService(
            mContext, id, new Intent(mContext, AccessionService.class).setAction(ackAction),
            PendingIntent.FLAG_UPDATE_CURRENT);

        // With alert false, setOnlyAlertOnce(true) lets a repost of a notification still on screen
        // update its text without sound or vibration.
        Notification notification = new NotificationCompat.Builder(
                mContext, NotificationChannelManager.sNotificationImChannelId)
            .setSmallIcon(R.drawable.message_chat)
            .setContentTitle(title)
            .setContentText(mContext.getString(R.string.im_notification_text))
            .setContentIntent(contentIntent)
            .setDeleteIntent(deleteIntent)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setOnlyAlertOnce(!alert)
            .setAutoCancel(true)
            .build();

        getNotificationManager().notify(id, notification);
        notifyCountChanged();
    }

    private void cancel(int id) {
        getNotificationManager().cancel(id);
        // The broadcast is sent on every cancel, even when nothing was showing.
        notifyCountChanged();
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Lets the launcher badge recount. */
    private void notifyCountChanged() {
        LocalBroadcastManager.getInstance(mContext)
            .sendBroadcast(new Intent(Constants.ACTION_NUM_IM_NOTIFICATIONS_CHANGED));
    }
}
