package com.cysadex.engine.notifications;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.engine.EngineContext;
import com.cysadex.log.Logger;
import com.cysadex.settings.frontend.VoWiFiHelper;

import org.koin.java.KoinJavaComponent;

/**
 * Builds the single persistent ONGOING notification. It uses the first error sticky that yields a
 * notification, otherwise the softphone registration state.
 */
public class OngoingNotificationTracker extends AbstractNotificationTracker
{
  private static final Logger sLog = new Logger(OngoingNotificationTracker.class);
  /**
   * Order is priority. The first entry whose toNotification is non-null wins, so moving an entry
   * changes which error is shown when several apply.
   */
  private final MailboxSticky[] mErrorCases = { NetworkStatusIntent.get(),
                                                ErrorsIntent.get(),
                                                PasswordIntent.get(),
                                                SoftphoneStatusIntent.get(),
                                                SecurityEmailIntent.get(),
                                                FullIntent.get(),
                                                InitIntent.get(),
                                                CallManagerStatusIntent.get() };

  /**
   * 0 equals Notification.PRIORITY_DEFAULT, so priority is default until a screen or user
   * broadcast says otherwise.
   */
  private int mOngoingNotificationPriority = 0;
  // When notification channels are in use, they control the priority instead of setting it
  // directly on the notification.
  private final boolean BUILD_VERSION_UPDATE_NOTIFICATION_PRIORITY = !NotificationChannelManager.useNotificationChannels();

  public OngoingNotificationTracker(EngineContext context)
  {
    super(context);

    // The same receiver takes all five actions, and each one re-checks the keyguard state.
    if (BUILD_VERSION_UPDATE_NOTIFICATION_PRIORITY)
    {
      mContext.registerReceiver(notificationUpdateReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
      mContext.registerReceiver(notificationUpdateReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
      mContext.registerReceiver(notificationUpdateReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
      mContext.registerReceiver(notificationUpdateReceiver, new IntentFilter(Intent.ACTION_USER_BACKGROUND));
      mContext.registerReceiver(notificationUpdateReceiver, new IntentFilter(Intent.ACTION_USER_FOREGROUND));
    }
  }

  /*
   * Decide whether the notification should be shown, and create it.
   */
  @Override
  public void evaluate()
  {
    sLog.d("evaluate");

    // A VoWiFi only client only shows the notification once VoWiFi is enabled and OTP
    // authentication is complete
    if (BrandingUtils.isVoWiFiOnlyClient())
    {
      boolean isVoWiFiEnabled = VoWiFiHelper.isVoWiFiEnabled(mContext);
      boolean isOTPAuthComplete =
        Constants.getBoolean(mContext, "otpAuthComplete", false);

      if (!isVoWiFiEnabled || !isOTPAuthComplete)
      {
        sLog.d("Don't show persistent notification. VoWifi enabled? "
               + isVoWiFiEnabled + ", OTP authentication complete? "
               + isOTPAuthComplete);

        // Stop showing the persistent notification.
        mSendNotification = false;
        return;
      }
    }

    Notification notif = null;

    // Check to see if any error case notifications need to be shown.  If so, return the first
    // matching notification.
    for (MailboxSticky handler : mErrorCases)
    {
      MailboxSticky.Entry entry = handler.triggered(mContext);

      if (entry != null)
      {
        sLog.d("Got an error condition");
        notif = entry.toNotification(mContext);

        // An entry may return null from toNotification when it does not want a notification
        // displayed.  Only stop at the first entry that does produce one.
        if (notif != null)
        {
          break;
        }
      }
    }

    // If none of the error cases need displaying, fall back to the SIP registration state
    if ((notif == null) &&
        (KoinJavaComponent.get(BrandingUtils.class).isSoftphoneAllowed()))
    {
      sLog.d("No error conditions require notification");
      SoftphoneStatusIntent.SoftphoneStatusMailbox mailbox =
        (SoftphoneStatusIntent.SoftphoneStatusMailbox) SoftphoneStatusIntent.get().triggered(mContext);
      if (mailbox != null)
      {
        sLog.d("Use notification from SIP reg state");

        // The SoftphoneStatusMailbox may have null as its notification, depending on what
        // it thinks its current state is.  In that case we want to fall back to just using no
        // notification at all, so don't do anything special here
        notif = mailbox.toNotification(mContext, true);
      }
    }

    if (notif != null && BUILD_VERSION_UPDATE_NOTIFICATION_PRIORITY)
    {
      // Only set when channels are not in use. The value follows the lock state tracked by the
      // receiver below.
      notif.priority = mOngoingNotificationPriority;
    }

    mNotification = notif;
    mSendNotification = mNotification != null;
  }

  @Override
  public NotificationID getId()
  {
    return NotificationID.ONGOING;
  }

  @Override
  public void updateMailboxId(long oldMailboxId, long newMailboxId)
  {
    // SoftphoneStatusIntent is in mErrorCases, so its entries are remapped here too.
    for (MailboxSticky handler : mErrorCases)
    {
      handler.updateMailboxId(oldMailboxId, newMailboxId);
    }
  }

  final BroadcastReceiver notificationUpdateReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (BUILD_VERSION_UPDATE_NOTIFICATION_PRIORITY)
      {
        String action = intent.getAction();
        KeyguardManager keyguardManager =
          (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

        int oldPriority = mOngoingNotificationPriority;
        // A locked keyguard means PRIORITY_MIN; any unlocked state means PRIORITY_DEFAULT,
        // whichever of the five actions arrived.
        if (keyguardManager.isKeyguardLocked())
        {
          sLog.i("Change ongoing notification priority to min (action ", action, ")");
          mOngoingNotificationPriority = Notification.PRIORITY_MIN;
        }
        else
        {
          sLog.i("Change ongoing notification priority to default (action ", action, ")");
          mOngoingNotificationPriority = Notification.PRIORITY_DEFAULT;
        }

        // Re-evaluates only on an actual change, so repeated screen events don't queue extra
        // tasks.
        if (oldPriority != mOngoingNotificationPriority)
        {
          mContext.getNotificationController().evaluateNotifications(OngoingNotificationTracker.this);
        }
      }
    }
  };
}
