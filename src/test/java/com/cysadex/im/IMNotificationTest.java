/*
 * Inserts one unacknowledged chat row of type 2 for a contact, then checks that IMNotification
 * posts a single notification titled for one request, with a delete intent carrying the
 * acknowledge action. After the row is marked acked through the provider, calling
 * showRosterNotification with false leaves nothing posted.
 */
package com.cysadex.im;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * An unanswered contact request is notified until it is acknowledged, and dismissing the
 * notification acknowledges it.
 */
@RunWith(RobolectricTestRunner.class)
public class IMNotificationTest
{
    @Test
    public void contactRequestNotifiedUntilAcknowledged()
    {
        Context context = RuntimeEnvironment.getApplication();
        // The shadow notification manager records what is posted and cancelled, so the count of
        // live notifications can be asserted.
        ShadowNotificationManager notifications = Shadows.shadowOf(
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

        ContentValues request = new ContentValues();
        request.put("remote_jid", "carol@example.com");
        request.put("conversation_id", "carol@example.com");
        request.put("dir", 2);
        request.put("date", 1000L);
        request.put("type", 2);
        request.put("acked", 0);
        context.getContentResolver().insert(IMUtils.getChatUriForConversation("carol@example.com"), request);

        IMNotification imNotification = new IMNotification(context, 1);
        imNotification.showRosterNotification(true);
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        assertEquals("1 contact request", notification.extras.getString(Notification.EXTRA_TITLE));
        // Only the action of the saved delete intent is checked, not its target component.
        assertEquals("com.cysadex.cp.Gamma.im.action.ACK_ROSTER_REQUESTS",
                     Shadows.shadowOf(notification.deleteIntent).getSavedIntent().getAction());

        ContentValues acked = new ContentValues();
        acked.put("acked", 1);
        // The update sets acked on every type 2 row under the conversation URI, which here is
        // Carol's single request.
        context.getContentResolver().update(IMProvider.CONVERSATION_CONTENT_URI, acked, "type = 2", null);
        imNotification.showRosterNotification(false);
        // With no unacknowledged request left, no notification remains posted.
        assertEquals(0, notifications.size());
    }
}
