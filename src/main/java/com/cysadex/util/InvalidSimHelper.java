package com.cysadex.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.ForegroundTracker;
import com.cysadex.common.MailboxId;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.notifications.NotificationChannelManager;
import com.cysadex.global.App;
import com.cysadex.log.Logger;
import com.cysadex.login.frontend.LoginActivity;

import java.util.Arrays;
import java.util.List;

import org.koin.java.KoinJavaComponent;

/**
 * Checks the SIM against the markets (MCC) and networks (MCC and MNC) that the service provider
 * allows, through the SimCheck mashup of the class of service, and logs the user out when it is
 * not one of them.
 */
public class InvalidSimHelper {

  private static final Logger sLog = new Logger(InvalidSimHelper.class);

  private static final String WORK_INVALID_SIM = "WORK_INVALID_SIM";
  private static final int INVALID_SIM_NOTIFICATION_ID = 12125;

  private InvalidSimHelper() {
  }

  /**
   * True if the SIM's MCC and MNC match one of the values, e.g. "23415", or its MCC matches a
   * three digit value, e.g. "234". Spaces in the values are ignored. No readable SIM is not
   * supported.
   */
  public static boolean isSimSupported(Context context, List<String> mccMncValues) {
    TelephonyManager telephonyManager =
        (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    String simOperator = telephonyManager == null ? null : telephonyManager.getSimOperator();
    sLog.i("SIM operator ", simOperator, " checked against ", mccMncValues);
    if (Strings.isEmpty(simOperator)) {
      return false;
    }
    for (String value : mccMncValues) {
      String mccMnc = value.replace(" ", "");
      if (mccMnc.length() == 3 ? simOperator.startsWith(mccMnc) : simOperator.equals(mccMnc)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Queues a check of the SIM in the background against the values stored by the last SimCheck.
   */
  public static void enqueueInvalidSimWorker() {
    sLog.i("Invalid SIM check queued");
    WorkManager.getInstance().enqueueUniqueWork(WORK_INVALID_SIM, ExistingWorkPolicy.REPLACE,
        new OneTimeWorkRequest.Builder(InvalidSimWorker.class).build());
  }

  public static void dismissInvalidSimNotification(Context context) {
    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.cancel(INVALID_SIM_NOTIFICATION_ID);
  }

  public static void logLogoutDueToInvalidSim() {
    sLog.i("Logging out as the SIM is not supported by the service provider");
    AnalyticsAgent.logEvent("Logged out due to invalid SIM");
  }

  private static void showInvalidSimNotification(Context context) {
    String provider = KoinJavaComponent.get(BrandingUtils.class).getServiceProviderName();
    String title = context.getString(R.string.unsupported_sim_notify_title);
    String body = context.getString(R.string.unsupported_sim_notify_body, provider);

    Intent intent = new Intent(context, LoginActivity.class)
        .putExtra("EXTRA_INVALID_SIM_NOTIFICATION", true)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    PendingIntent pendingIntent = PendingIntent.getActivity(
        context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    Notification notification = new NotificationCompat.Builder(
            context, NotificationChannelManager.NOTIFICATION_INVALID_SIM_CHANNEL_ID)
        .setSmallIcon(R.drawable.notify_icon_error)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .build();

    NotificationManager notificationManager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    notificationManager.notify(INVALID_SIM_NOTIFICATION_ID, notification);
  }

  /**
   * Logs the user out, with a notification, if a SimCheck is stored and the SIM fails it.
   */
  public static class InvalidSimWorker extends Worker {

    public InvalidSimWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
      super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
      Context context = getApplicationContext();
      String mccMncValues = Constants.getString(context, Constants.PREF_MCC_MNC_VALUES, null);
      if (mccMncValues == null ||
          isSimSupported(context, Arrays.asList(mccMncValues.split("[+]")))) {
        return Result.success();
      }

      AccountManagementInterface accountInterface = App.getAccountInterface();
      long mailboxId = MailboxId.getFromSharedPrefs(context);
      if (accountInterface == null || mailboxId == -1L) {
        sLog.i("Invalid SIM but no account to log out");
        return Result.success();
      }

      logLogoutDueToInvalidSim();
      if (NotificationChannelManager.useNotificationChannels()) {
        NotificationChannelManager.createInvalidSimNotificationChannels(context);
      }
      showInvalidSimNotification(context);
      if (KoinJavaComponent.get(ForegroundTracker.class).isForeground()) {
        // The login screen shows the invalid SIM dialog when it next opens.
        Constants.putBoolean(context, "logged_out_invalid_sim_foreground", true);
      }
      accountInterface.logoutAccount(mailboxId, "Invalid SIM");
      return Result.success();
    }
  }
}
