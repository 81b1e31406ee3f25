/*
 * Handles the buttons of the rating notification raised by RatingNotificationGenerator. Each
 * broadcast carries a notification action extra. The receiver cancels the notification, records
 * the choice through the NotificationChecker of a running AccessionService, and closes the
 * notification shade. Choosing never again also broadcasts an icon-dismissal action.
 */
package com.cysadex.rating;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationManagerCompat;

import com.cysadex.engine.AccessionService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;

public class RatingBroadcastReceiver extends BroadcastReceiver {
    private static final Logger sLog = new Logger(RatingBroadcastReceiver.class);
    public static final String NO_BUTTON = "no";
    public static final String NEVER_AGAIN_BUTTON = "never_again";
    public static final String FEEDBACK_SENT = "sent";

    @Override
    public void onReceive(Context context, Intent intent) {

        sLog.d("Rating broadcast received");
        // The key and the values matched below must equal the literals that
        // RatingNotificationGenerator puts, which are no and never_again.
        String notificationAction = intent.getStringExtra("notification action");
        // Cancelled for every action, including unknown ones, because tapping an action button
        // does not auto-cancel a notification.
        NotificationManagerCompat.from(context).cancel(RatingNotificationGenerator
            .NOTIFICATION_RATING_ID);

        switch (notificationAction) {
            case NO_BUTTON:
                notifInteractedWith(context);
                break;
            case NEVER_AGAIN_BUTTON:
                stopRequest(context);
                setIconVisibility(context);
                break;
            case FEEDBACK_SENT:
                sentRequest(context);
                break;
            default:
                break;
        }
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    private void notifInteractedWith(Context context) {
        sLog.d("No pressed");
        // peekService returns a binder only if the service is already bound and never starts it,
        // so when it is not running the choice is not recorded.
        IBinder service = peekService(context, new Intent(context, AccessionService.class));

        if(service != null) {
            ((LocalBinderInterface)service).getNotificationChecker().setNotifInteractedWith();
        }
    }

    private void setIconVisibility(Context context) {
        sLog.d("Setting Icon Visibility");
        Intent intent = new Intent();
        // Sent with no target component, so any receiver registered for this action can hide the
        // rating icon.
        intent.setAction("com.cysadex.cp.Gamma.rating.action.RATING_ICON_DISMISSAL");
        context.sendBroadcast(intent);
    }

    private void stopRequest(Context context) {
        sLog.i("Stop request");
        IBinder service = peekService(context, new Intent(context, AccessionService.class));

        if(service != null) {
            ((LocalBinderInterface)service).getNotificationChecker().setStopRequest();
        }
    }

    private void sentRequest(Context context) {
        sLog.i("Sent request");
        IBinder service = peekService(context, new Intent(context, AccessionService.class));

        if(service != null) {
            NotificationChecker checker = ((LocalBinderInterface)service)
                    .getNotificationChecker();
            checker.setNotifInteractedWith();
        }
    }
}
