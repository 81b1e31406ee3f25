/*
 * Posts and cancels one status-bar notification about password expiry. Both kinds share
 * PASSWORD_EXPIRATION_NOTIFICATION_ID, so the expired notice replaces a warning and clear removes
 * whichever is shown. showPasswordExpired opens ChangeExpiredPasswordActivity and cannot be swiped
 * away. showExpiresIn opens the settings change-password screen with MainActivity beneath it as
 * the back target. Both build their tap action through getNotificationBuilder on the same channel.
 */
package com.cysadex.login.expiration;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.login.changepassword.ChangeExpiredPasswordActivity;
import com.cysadex.main.ui.MainActivity;
import com.cysadex.settings.frontend.SettingsActivity;

public class PasswordExpirationNotification {
    private static final Logger sLog = new Logger(PasswordExpirationNotification.class);

    private static final int PASSWORD_EXPIRATION_NOTIFICATION_ID = 12124;

    private final Context mContext;
    private final NotificationManager mNotificationManager;

    public PasswordExpirationNotification(Context context) {
        mContext = context;

        mNotificationManager = (NotificationManager)
                mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    void showPasswordExpired() {
        Intent passwordChangeIntent = buildPasswordExpiredIntent();

        Notification expiredNotification = getNotificationBuilder(passwordChangeIntent)
                .setContentTitle(mContext.getString(R.string.password_expired_notify_title))
                .setContentText(mContext.getString(R.string.password_expired_notify_body))
                .setOngoing(true)
                .build();

        sLog.i("Showing password expired notification. Intent: ", passwordChangeIntent);

        mNotificationManager.notify(PASSWORD_EXPIRATION_NOTIFICATION_ID, expiredNotification);
    }

    public void showExpiresIn(int daysRemaining) {
        Intent parentBackIntent = buildPasswordExpiresBackIntent();
        Intent passwordChangeIntent = buildPasswordExpiresIntent();

        // PendingIntent.getActivities starts the array as a stack with the last intent on top.
        // Settings therefore opens over MainActivity, and back from Settings returns to the main
        // screen.
        Notification expiresSoonNotification = getNotificationBuilder(parentBackIntent,
                                                                      passwordChangeIntent)
                .setContentTitle(makePasswordExpiresNotificationTitle(daysRemaining))
                .setContentText(mContext.getString(R.string.password_will_expire_notify_body))
                .build();

        sLog.i("Showing password will expire notification. Intent: ", passwordChangeIntent);

        mNotificationManager.notify(PASSWORD_EXPIRATION_NOTIFICATION_ID, expiresSoonNotification);
    }

    private String makePasswordExpiresNotificationTitle(int daysRemaining) {
        if (daysRemaining > 0) {
            return mContext.getResources().getQuantityString(
                    R.plurals.password_will_expire_notify_title, daysRemaining, daysRemaining);
        } else {
            return mContext.getResources().getString(
                    R.string.password_will_expire_today_notify_title);
        }
    }

    public Intent buildPasswordExpiresIntent() {
        Intent passwordChangeIntent = new Intent();
        passwordChangeIntent.setClass(mContext, SettingsActivity.class);
        passwordChangeIntent.putExtra("com.cysadex.cp.Gamma.ChangePassword", true);
        passwordChangeIntent.addCategory("CATEGORY_CHANGE_PASSWORD");
        // FLAG_ACTIVITY_SINGLE_TOP reuses a Settings screen that is already on top instead of
        // stacking a second one.
        passwordChangeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return passwordChangeIntent;
    }

    public Intent buildPasswordExpiresBackIntent() {
        Intent backIntent = new Intent();
        backIntent.setClass(mContext, MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing MainActivity, so back does
        // not pass through old screens.
        backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return backIntent;
    }

    public Intent buildPasswordExpiredIntent() {
        Intent passwordChangeIntent = new Intent();
        passwordChangeIntent.setClass(mContext, ChangeExpiredPasswordActivity.class);

        return passwordChangeIntent;
    }

    public void clear() {
        sLog.i("Clearing password expiration notification");
        mNotificationManager.cancel(PASSWORD_EXPIRATION_NOTIFICATION_ID);
    }

    private NotificationCompat.Builder getNotificationBuilder(Intent... intents) {
        PendingIntent passwordChangeIntentPending =
                PendingIntent.getActivities(mContext,
                         0,
                         intents,
                         PendingIntent.FLAG_CANCEL_CURRENT);

        return new NotificationCompat.Builder(mContext,
                            "password_expired_channel")
                .setSmallIcon(R.drawable.notify_icon_issue)
                .setContentIntent(passwordChangeIntentPending)
                .setAutoCancel(false);
    }
}
