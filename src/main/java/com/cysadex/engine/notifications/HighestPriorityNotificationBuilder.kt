package com.cysadex.engine.notifications

import android.app.PendingIntent

import androidx.core.app.NotificationCompat

/**
 * Used to set the various flags used to ensure a notification is shown when the
 * phone is locked.
 */
object HighestPriorityNotificationBuilder {

    /**
     * Mark the notification as requiring immediate attention (e.g. from a call
     * or alarm).
     *
     * Specifically, this means marking the notification as maximum
     * importance/priority, and as the 'call' category. Also, we provide our
     * PendingIntent as the notification's "full-screen intent", which means it
     * may get triggered directly if the phone is locked. The 'call' category
     * affects what happens in this case.
     *
     * @param notificationBuilder The builder to mark as highest priority
     * @param contentIntent The PendingIntent to be sent when activating the
     * notification
     */
    fun makeNotificationHighestPriority(notificationBuilder: NotificationCompat.Builder,
                                        contentIntent: PendingIntent) {
        // PRIORITY_MAX only takes effect below Android 8; from then on the channel's importance
        // decides. DEFAULT_ALL brings the default sound, vibration and lights. VISIBILITY_PUBLIC
        // shows the full content on a secure lock screen. Auto-cancel dismisses the notification
        // once the user taps it.
        notificationBuilder
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        // This makes the notification show on the lock screen. It also makes
        // it show as a full screen overlay if the screen is on. Both are like
        // call notifications.
        notificationBuilder.setFullScreenIntent(contentIntent, true)
    }
}
