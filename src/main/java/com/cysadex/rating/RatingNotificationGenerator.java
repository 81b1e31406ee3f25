/*
 * Builds and posts the rating notification on the rating_channel channel. Tapping the body opens
 * the main UI with extras naming the dialog to start. Yes opens RatingActivity. No and Never Again
 * send broadcasts that RatingBroadcastReceiver tells apart by their notification action extra.
 */
package com.cysadex.rating;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.EngineContext;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.log.Logger;
import com.cysadex.rating.frontend.RatingActivity;

public class RatingNotificationGenerator {
    private static final Logger sLog =
            new Logger(RatingNotificationGenerator.class);

    public static final int NOTIFICATION_RATING_ID = 401;
    /**
     * Sent as the start dialog extra, so the main UI knows which dialog to open when launched from
     * the notification.
     */
    public static final String DIALOG_TAG = "start_fragment";

    private final EngineContext mContext;

    public RatingNotificationGenerator (EngineContext context) {
        mContext = context;
    }

    public void raiseNotification() {
        sLog.i("Raising notification");

        // Main intent
        Intent mainIntent = new Intent(mContext, PrimaryUIManager.getMainUIClass(mContext));
        // NEW_TASK allows the start from outside an activity, and together with CLEAR_TASK any
        // existing task is cleared first, giving a fresh main screen.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        mainIntent.putExtra("from notification", true);
        mainIntent.putExtra("start dialog", DIALOG_TAG);
        // The Yes intent also uses request code 0. The two stay separate pending intents because
        // their target classes differ.
        PendingIntent mainPendingIntent = PendingIntent.getActivity(mContext, 0,
                mainIntent, 0);

        // Yes button
        Intent yesIntent = new Intent(mContext, RatingActivity.class);
        PendingIntent yesPendingIntent = PendingIntent.getActivity(mContext, 0,
                yesIntent, 0);

        // Create a pending intent for the broadcast receiver for the No button
        Intent noIntent = new Intent(mContext, RatingBroadcastReceiver.class);
        // PendingIntent matching compares actions but ignores extras. Without distinct actions,
        // the No and Never Again intents, both with request code 0 and flags 0, would resolve to
        // one PendingIntent, and both buttons would deliver the same extra.
        noIntent.setAction("com.cysadex.cp.Gamma.rating.action.RESPOND_WITH_NO");
        noIntent.putExtra("notification action", "no");
        PendingIntent noPendingIntent = PendingIntent.getBroadcast(mContext, 0,
                noIntent, 0);

        // Create a pending intent for the broadcast receiver for the "Never Again" button
        Intent neverAgainIntent = new Intent(mContext.getApplicationContext(),
                RatingBroadcastReceiver.class);
        neverAgainIntent.setAction("com.cysadex.cp.Gamma.rating.action.RESPOND_WITH_NEVER_AGAIN");
        neverAgainIntent.putExtra("notification action", "never_again");
        PendingIntent neverAgainPendingIntent = PendingIntent.getBroadcast(mContext, 0,
                neverAgainIntent, 0);

        // Large Icon
        Bitmap ratingIconBitmap = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.icon_rating);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(mContext, "rating_channel");
        // PRIORITY_MAX and the vibration pattern of no delay then 100 ms apply only on systems
        // without notification channels, where rating_channel settings do not govern.
        // setAutoCancel removes the notification only when its body is tapped.
        notificationBuilder
                .setSmallIcon(R.drawable.in_app_logo)
                .setLargeIcon(ratingIconBitmap)
                .setContentTitle(String.format(mContext.getString(R.string
                        .notification_title_rating), mContext.getString(R.string.BRAND_NAME)))
                .setContentText(String.format(mContext.getString(R.string
                        .notification_body_rating), mContext.getString(R.string.BRAND_NAME)))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVibrate(new long[]{0, 100})
                .setContentIntent(mainPendingIntent)
                .addAction(0, mContext.getString(R.string.notification_action_rating_yes),
                        yesPendingIntent)
                .addAction(0, mContext.getString(R.string.notification_action_rating_no),
                        noPendingIntent)
                .addAction(0, mContext.getString(R.string.notification_action_rating_dont_ask_again),
                        neverAgainPendingIntent)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        // A fixed id makes a new call replace any shown rating notification instead of adding a
        // second one. RatingBroadcastReceiver cancels it by the same id.
        notificationManager.notify(NOTIFICATION_RATING_ID, notificationBuilder.build());
    }

}
