package com.cysadex.engine;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import androidx.annotation.VisibleForTesting;
import androidx.core.app.NotificationCompat;

import com.cysadex.call.SipIntentHandler;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.ForegroundTracker;
import com.cysadex.common.LoggingService;
import com.cysadex.common.MailboxId;
import com.cysadex.common.Utils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.notifications.NotificationChannelManager;
import com.cysadex.engine.notifications.NotificationController;
import com.cysadex.engine.notifications.NotificationID;
import com.cysadex.global.frontend.PrimaryUIManager;
import com.cysadex.im.AndroidSmackLogger;
import com.cysadex.im.IMIntentHandler;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.max.overlay.OverlayIntentHandler;
import com.cysadex.meeting.AccessionMeetingIntentHandler;
import com.cysadex.permissions.PermissionsHelper;
import com.cysadex.util.CloseableUtils;

import org.jivesoftware.smack.log.LoggingFactory;
import org.jivesoftware.smack.log.LoggingManager;
import org.jivesoftware.smack.log.SmackLogger;
import org.koin.java.KoinJavaComponent;

/**
 * Accession service
 * This is the main privileged service for the Accession client
 * It is in the engine module, along with other privileged components
 * and libraries. These must not be accessible to 3rd party apps
 * without going through a suitable intent.
 *
 */
public class AccessionService extends LoggingService implements LoggingFactory {
    /**
     * Built in onCreate from getEngineContext, so every field below stays null until onCreate has
     * run.
     */
    private EngineContext mContext;
    private LocalBinderInterface mBinder;

    private IMIntentHandler mImIntentHandler;
    private AccessionMeetingIntentHandler mMeetingIntentHandler;
    private SipIntentHandler mSipIntentHandler;
    private OverlayIntentHandler mOverlayIntentHandler;

    private MailboxManager mMailboxManager;
    private MailboxDBAdapter mDb;

    private static final Logger sLog = new Logger(AccessionService.class);

    // This would normally be null. It can be set to a test stub in test classes
    @VisibleForTesting
    static EngineContext sTestContext = null;

    private final ForegroundTracker foregroundTracker = KoinJavaComponent.get(ForegroundTracker.class);

    /**
     * Returns the test stub when one is set. Otherwise it builds a new EngineContext on each call,
     * so it should only be called once, from onCreate.
     */
    private EngineContext getEngineContext() {
        return sTestContext != null ?
               sTestContext :
               new EngineContext(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        sLog.i("Service bound");
        // mBinder is created in onCreate, which the system always runs before onBind.
        return mBinder;
    }

    @Override
    public void onCreate() {
        sLog.i("Service created");
        super.onCreate();

        // Create mContext and initialize the binder
        mContext = getEngineContext();
        mBinder = new LocalBinder(mContext);

        if (NotificationChannelManager.useNotificationChannels()) {
            NotificationChannelManager.createDefaultChannels(mContext);
        }

        // Cancel any current alarm and reschedule a new one so that the next alarm is 15 minutes
        // from now regardless of whether this is the first time the service has started, or it has
        // been restarted.
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(mContext, AccessionService.class);
        // This must match the PendingIntent built in stopService (same explicit intent, request
        // code 0), or the cancel there would not remove this alarm.
        PendingIntent pendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
        // ELAPSED_REALTIME does not wake the device, and the inexact repeat lets the system batch
        // it. The alarm intent has no action, so onStartCommand only refreshes the foreground
        // state for it.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                                         SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                                         AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                                         pendingIntent);

        // This runs before createNotifications, so the notification controller can still be null
        // here. startForeground falls back to building its own notification in that case.
        startForeground();

        // Open database ready for use
        mDb = mContext.getDb();
        // Closed in onDestroy. handleSyncMessagesAction reads from it, so it must be open before
        // any start command is handled.
        mDb.open();

        // Create the contacts monitor
        mContext.createContactMonitor();

        mMailboxManager = mContext.getMailboxManager();
        mMailboxManager.onCreate(mContext);

        mContext.createNotifications();

        // Register the handlers for incoming requests
        LoggingManager.setLoggingFactory(this);
        // All four handlers must exist before onStartCommand dispatches to them. The Smack logging
        // factory is registered just before they are created.
        mImIntentHandler = new IMIntentHandler(mContext);
        mSipIntentHandler = new SipIntentHandler(mContext);
        mMeetingIntentHandler = new AccessionMeetingIntentHandler(mContext);
        mOverlayIntentHandler = new OverlayIntentHandler(mContext);

        // Runs last because it logs out through mBinder's account interface. It runs on every
        // service creation, including restarts.
        forceLogOutIfPermissionsRevoked();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sLog.i("onStartCommand ", flags, " ", startId, " ", intent);
        // Called on every start request, not only in onCreate, so the service is back in the
        // foreground before anything is dispatched.
        startForeground();
        // A null intent or an action-less intent, such as the repeating alarm, skips dispatch and
        // only updates the foreground state.
        final String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            // Branch order matters: SIP prefixes are tested first. SMS, WAP push,
            // respond-via-message and MMS-sent actions reach the IM handler only when IM is
            // enabled. Otherwise they fall through to the unhandled log.
            if (action.startsWith("com.cysadex.cp.Gamma.pjsip") ||
                    action.startsWith("com.cysadex.cp.Gamma.call") ||
                    "com.cysadex.cp.Gamma.AccRemoved".equals(action) ||
                    Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                // Handled by the SipIntentHandler
                mSipIntentHandler.send(intent, startId);
                // Only stop the service on unregister for the VoWiFi client
                if (BrandingUtils.isVoWiFiOnlyClient() && action.equals("com.cysadex.cp.Gamma.call.action.UNREGISTER")) {
                    // Only the VoWiFi-only client stops the service on UNREGISTER. All other
                    // builds keep it running.
                    stopSelf();
                }
            } else if (action.startsWith("com.cysadex.cp.Gamma.meeting")) {
                mMeetingIntentHandler.send(intent, startId);
            } else if (android.net.ConnectivityManager.CONNECTIVITY_ACTION.equals(action) ||
                    Intent.ACTION_USER_PRESENT.equals(action)) {
                // Connectivity changes and user-present go to both the IM and SIP handlers.
                mImIntentHandler.send(intent, startId);
                mSipIntentHandler.send(intent, startId);
            } else if ((action.startsWith("com.cysadex.cp.Gamma.im") ||
                    Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(action) ||
                    Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION.equals(action) ||
                    TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(action) ||
                    "com.klinker.android.messaging.MMS_SENT".equals(action)) &&
                    IMHelper.isIMEnabled(getApplicationContext())) {
                // Handled by the IMIntentHandler
                mImIntentHandler.send(intent, startId);
            } else if (Telephony.Sms.Intents.ACTION_DEFAULT_SMS_PACKAGE_CHANGED.equals(action) ||
                    "com.cysadex.cp.Gamma.TOGGLE_SMS_SIP_CAPABILITY".equals(action)) {
                // Handled by the SipIntentHandler
                mSipIntentHandler.send(intent, startId);
            }
            else if ("com.cysadex.cp.Gamma.SYNC_ACCOUNT_MESSAGES_ACTION".equals(action)) {
                handleSyncMessagesAction(intent);
            } else if ("contacts_permission_granted".equals(action)){
                // Contacts permission granted, so try registering contacts content observers
                mContext.registerContactsContentObservers();
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                mOverlayIntentHandler.send(intent, startId);
            } else {
                // Unrecognised actions are logged and dropped; the foreground check below still
                // runs.
                sLog.e("Unhandled intent: ", intent, " flags: ", flags, " startId: ", startId);
            }
        }

        // If we're not getting rid of the notification, then we need to stay in the foreground
        // and show it. Therefore don't call stopForeground if the status bar notification should
        // currently be shown.
        if (!Utils.needServiceInForeground(mContext)) {
            sLog.i("Stop service running in the foreground");
            // This only leaves the foreground and removes the notification; the service itself
            // keeps running.
            stopForeground();
        }

        // If the process is killed, the service is not recreated until a new start request
        // arrives, for example the repeating alarm.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        sLog.i("Service destroyed");
        super.onDestroy();
        // The handlers are torn down before the context and mailbox manager they were built from.
        // The database is closed last, after everything that may still use it.
        mImIntentHandler.onDestroy();
        mOverlayIntentHandler.onDestroy();
        mContext.onDestroy();
        mMailboxManager.onDestroy();
        mMailboxManager = null;

        // Destroy contact monitor
        mContext.destroyContactMonitor();

        // Close database
        mDb = CloseableUtils.safeClose(mDb);
    }

    /**
     * The alarm must be cancelled as well as the service stopped. Otherwise the repeating alarm
     * would start the service again.
     */
    static void stopService(Context context) {
        // Cancel the repeating intent that was following the service wakeups
        final AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AccessionService.class);
        PendingIntent pintent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarm.cancel(pintent);

        Intent iStopService = new Intent(context,
                                         AccessionService.class);
        context.stopService(iStopService);
    }

    //********************************************************//
    // LoggingFactory
    //********************************************************//
    @Override
    public SmackLogger getLogger(Class<?> clazz) {
        // Called by Smack once this service is registered as the logging factory in onCreate.
        return new AndroidSmackLogger(clazz);
    }

    /**
     * Passes an intent into the service.
     * @param i Intent to receive
     */
    public void receiveIntent(Intent i) {
        sLog.i("Receive intent ", i);
        // Every intent goes to the SIP handler regardless of its action. The start id is always 0
        // here, not one issued by the system.
        mSipIntentHandler.send(i, 0);
    }

    /**
     * Passes an intent to the SIP handler after the given delay.
     */
    public void onDelayedStartCommand(Intent intent, int startId, long when) {
        // A null intent is ignored. The value of when is passed to the SIP handler unchanged.
        if(intent != null) {
            sLog.i("onDelayedStartCommand with intent: ", intent.getAction(), " withDelay: ", when);
            mSipIntentHandler.sendDelayed(intent, startId, when);
        }
    }

    public void cancelDelayedStartCommand(Intent intent) {
        if(intent != null) {
            mSipIntentHandler.cancel(intent);
        }
    }

    /**
     * Nothing is synced when the mailbox number extra is absent or unknown, that is, when
     * getMailboxId returns -1.
     */
    private void handleSyncMessagesAction(Intent intent) {
        // Retrieve the Mailbox Number which has been passed in
        String mailboxNumber = intent.getStringExtra("com.cysadex.cp.Gamma.MailboxNumber");
        sLog.d("handleSyncMessagesAction for account ", mailboxNumber);

        // Look up the Mailbox Id for the provided Mailbox Number
        long mailboxId = mDb.getMailboxId(mailboxNumber);

        if (mailboxId != -1) {
            // Find the relevant Mailbox to synchronize messages
            MailboxManager mbm = mContext.getMailboxManager();

            // Kick the Mailbox to synchronize messages
            mbm.kick(mailboxId, WorkRequestManager.KICK_GET_INBOX | WorkRequestManager.KICK_WAKE_COMET);
        }
    }

    /**
     * Attempts to force log out the user if they have previously logged in and they have
     * revoked one or more required permissions.
     */
    private void forceLogOutIfPermissionsRevoked() {

        // -1 means no mailbox has been stored, i.e. the user is not logged in.
        long currentMailboxId = MailboxId.getFromSharedPrefs(mContext);
        if (currentMailboxId == -1L) {
            sLog.i("Not logged in, nothing to do");
            return;
        }

        PermissionsHelper permissionsHelper = new PermissionsHelper(mContext, null);

        boolean inForeground = foregroundTracker.isForeground();

        // Location permissions only count while the app is in the foreground. In the background, a
        // missing location permission alone never triggers a logout.
        boolean haveAllRequiredPermissions = inForeground ?
                permissionsHelper.haveAllRequiredPermissions() :
                permissionsHelper.haveAllRequiredPermissionsExcludingLocation();

        sLog.i("inForeground: ", inForeground, " haveAllRequiredPermissions: ",
               haveAllRequiredPermissions);

        if (!haveAllRequiredPermissions) {
            sLog.i("Logging the user out as they have revoked one or more permissions");
            // The logged-out notification is shown before the logout call.
            permissionsHelper.showLoggedOutNotification();
            mBinder.getAccountInterface().logoutAccount(currentMailboxId,
                                                        "Permissions Revoked");
        }
    }

    /**
     * Make this a foreground service on API 26+
     */
    private void startForeground() {
        // Below API 26 this does nothing and the service is never made foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification notification = null;
            NotificationController notificationController = mContext.getNotificationController();
            // The controller can be null when this is called from onCreate, before
            // createNotifications has run.
            if (notificationController != null) {
                notification = notificationController.getOngoingNotification();
            }
            if (notification == null) {
                sLog.i("Generate persistent notification");
                Intent intent = new Intent(mContext, PrimaryUIManager.getMainUIClass(mContext));
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // generate ongoing notification
                NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext,
                                                                                    "persistent_channel");
                builder.setSmallIcon(R.drawable.notify_icon_online_network_ok)
                       .setContentTitle(mContext.getString(R.string.notification_foreground_service_title))
                       .setContentText(mContext.getString(R.string.notification_foreground_service_text))
                       .setOngoing(true)
                       .setContentIntent(pendingIntent);
                notification = builder.build();
            }
            // Shares the ONGOING id, so each call replaces the notification already shown under
            // that id rather than adding one.
            startForeground(NotificationID.ONGOING.ordinal(), notification);
        }
    }

    private void stopForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // true also removes the ongoing notification.
            stopForeground(true);
        }
    }
}
