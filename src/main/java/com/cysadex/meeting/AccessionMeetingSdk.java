/*
 * Wraps the ZoomSDK singleton: it initializes the SDK with the branded app key, secret and domain,
 * retries failed initialization, and logs in with a token obtained from account management. Each
 * initialization result is broadcast as an intent carrying an initialised flag and a
 * permanently-failed flag. Retries come either from a delayed task on a main-looper handler or
 * from a connectivity receiver that waits for a network. ensureLoggedIn queues its LoginCallback
 * in mZoomAccountLoginCallbacks and then starts a token login, and SDKAuthenticationListener
 * drains that queue when the SDK reports a login or logout result.
 */
package com.cysadex.meeting;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.MailboxId;
import com.cysadex.common.compat.DeviceCompatibility;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.engine.MailboxManager;
import com.cysadex.engine.notifications.NotificationChannelManager;
import com.cysadex.log.Logger;
import com.cysadex.network.Network;
import com.cysadex.vm.exceptions.AccountException;

import java.util.LinkedList;
import java.util.Queue;

import org.koin.java.KoinJavaComponent;

import us.zoom.sdk.MeetingService;
import us.zoom.sdk.MeetingSettingsHelper;
import us.zoom.sdk.PreMeetingService;
import us.zoom.sdk.ZoomSDK;
import us.zoom.sdk.ZoomSDKAuthenticationListener;
import us.zoom.sdk.ZoomSDKInitializeListener;

/**
 * Manages the Accession Meetings SDK (The Zoom SDK) and the associated accounts used for creating
 * and joining meetings.
 */
@SuppressLint("StaticFieldLeak") // Should use Application context
public class AccessionMeetingSdk {
    private static final Logger sLog = new Logger(AccessionMeetingSdk.class);

    /**
     * If we get a failure from the Zoom SDK about our client information (app key or secret),
     * how long to wait before trying to re-initialize the SDK.
     */
    private static final long SDK_INIT_BRAND_FAILURE_TIMEOUT = 24*60*60*1000L;
    /**
     * If SDK initialization fails despite a connected network, or with an unexpected error,
     * how long to wait before trying to re-initialize the SDK.
     */
    private static final long SDK_INIT_ZOOM_FAILURE_TIMEOUT = 6*60*60*1000L;
    private static final boolean AUTO_RETRY_APP_VERIFICATION = false;

    /**
     * Obtained once in the constructor; every SDK call in this class goes through this reference.
     */
    private ZoomSDK mZoomSDK;
    /**
     * Created lazily by retrySdkInitAfter on the context's main looper; initialize clears its
     * pending tasks, so a new initialization cancels any scheduled retry.
     */
    private Handler mHandler;
    /**
     * Key, secret and domain last passed to the SDK; initialize compares new values against these
     * three to skip re-initializing with an unchanged configuration.
     */
    private String mAppKey;
    private String mAppSecret;
    private String mAppDomain;
    /**
     * Created on the first getInstance call and reused afterwards, including by the connectivity
     * receiver.
     */
    private static AccessionMeetingSdk sInstance;
    /**
     * Login callbacks waiting for the SDK's asynchronous login result, in FIFO order; every login
     * or logout result empties the whole queue, so one result settles all waiting callers.
     */
    private final Queue<LoginCallback> mZoomAccountLoginCallbacks = new LinkedList<>();

    /**
     * Turns SDK login and logout results into notifications for every queued LoginCallback;
     * initialize registers a new instance on each call that gets past its branding and emulator
     * check.
     */
    private class SDKAuthenticationListener implements ZoomSDKAuthenticationListener {
        @Override
        public void onZoomSDKLoginResult(long result) {
            // 0 means success
            if (result == 0L) {
                sLog.i("Zoom SDK login success");
                // Each callback is removed before it is notified, so the queue is empty when the
                // loop ends.
                while (!mZoomAccountLoginCallbacks.isEmpty()) {
                    mZoomAccountLoginCallbacks.remove().onSuccess();
                }
            } else {
                sLog.e("Zoom SDK login failed: ", result);
                while (!mZoomAccountLoginCallbacks.isEmpty()) {
                    // The SDK reports a long result, which is narrowed to int for the error
                    // mapping.
                    mZoomAccountLoginCallbacks.remove()
                            .onFailure(AccessionMeetingError.fromZoomError((int) result));
                }
            }
        }

        @Override
        public void onZoomSDKLogoutResult(long result) {
            if (result == 0L) {
                sLog.i("Zoom SDK logout success");
            } else {
                sLog.e("Zoom SDK logout failed: ", result);
            }
            // Runs whether or not the logout succeeded: any login still waiting is failed with
            // UNEXPECTED_LOGOUT.
            while (!mZoomAccountLoginCallbacks.isEmpty()) {
                mZoomAccountLoginCallbacks.remove().onFailure(AccessionMeetingError.UNEXPECTED_LOGOUT);
            }
        }

        @Override
        public void onZoomIdentityExpired() {

        }
    }

    /**
     * Handles one initialization attempt; the captured context is used for network checks,
     * receiver registration, retries and the result broadcast.
     */
    private class SdkInitializeListener implements ZoomSDKInitializeListener {
        private final @NonNull Context mContext;

        private SdkInitializeListener(@NonNull Context context) {
            mContext = context;
        }

        @Override
        public void onZoomSDKInitializeResult(int errorCode, int internalErrorCode) {
            sLog.i("handleInitializationResult ", errorCode, ", internal: ", internalErrorCode);
            // Defaults mean "failed for good"; the success, network, key/secret and
            // unrecognised-code branches clear giveUp, while codes 99, 1 and 100 leave it true.
            boolean initialised = false;
            boolean giveUp = true;

            if (errorCode == 0) {
                // Success
                sLog.i("SDK initialised successfully");
                giveUp = false;
                initialised = true;
            } else if (errorCode == 3) {
                // Network unavailable
                sLog.i("Network unavailable while initialize SDK ",
                        internalErrorCode);
                // For the network-unavailable code, the device's own connectivity decides the
                // path: connected means retry in 6 hours, otherwise wait for connectivity to
                // return.
                Network network =
                        Network.getInstance(mContext);
                NetworkInfo activeNetwork = network.getActiveNetworkInfo();

                if (activeNetwork != null && activeNetwork.isConnected()) {
                    sLog.i("Got a network - but network failure on SDK initialize " +
                            "- servers must be down");
                    giveUp = false;
                    retrySdkInitAfter(SDK_INIT_ZOOM_FAILURE_TIMEOUT);
                } else {
                    sLog.i("Network not present / connected - wait for it to become available: ",
                            activeNetwork);
                    giveUp = false;

                    // Stays registered until a connectivity event finds a connected active
                    // network; it then unregisters itself before initializing again, so it
                    // triggers at most one retry.
                    BroadcastReceiver zoomSdkNetworkReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            boolean noConnectivity = intent.getBooleanExtra(
                                    ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                            sLog.i("Connectivity event, connected: ", !noConnectivity);

                            NetworkInfo networkInfo = Network.getInstance(mContext)
                                    .getActiveNetworkInfo();
                            if (networkInfo != null && networkInfo.isConnected()) {
                                sLog.i("Active network has returned - attempt SDK initialize again");
                                mContext.unregisterReceiver(this);
                                // Goes through getInstance, which returns the same singleton whose
                                // listener registered this receiver.
                                getInstance().initialize(mContext);
                            } else {
                                sLog.i("Still no active network: ", networkInfo);
                            }
                        }
                    };

                    mContext.registerReceiver(zoomSdkNetworkReceiver,
                            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                }
            } else if (errorCode == 99) {
                // Device not supported
                sLog.w("This device not supported for Zoom SDK ", internalErrorCode);
            } else if (errorCode == 2) {
                sLog.w("Illegal App_Key or Secret ", internalErrorCode);

                // This indicates a configuration error/branding issue - retry
                // at a longer interval
                retrySdkInitAfter(SDK_INIT_BRAND_FAILURE_TIMEOUT);
                giveUp = false;
            } else if (errorCode == 1 ||
                    errorCode == 100) {
                sLog.e("Unknown error ", errorCode, " internal: ", internalErrorCode,
                        " - giving up");
            } else {
                // An unrecognised code is treated as transient: retry after
                // SDK_INIT_ZOOM_FAILURE_TIMEOUT, 6*60*60*1000 = 21,600,000 ms (6 hours).
                sLog.e("Unknown error code ", errorCode, " internal: ", internalErrorCode);
                giveUp = false;
                retrySdkInitAfter(SDK_INIT_ZOOM_FAILURE_TIMEOUT);
            }

            // Sent for every outcome, including ones that have scheduled a retry, so listeners
            // learn both whether the SDK is ready and whether further attempts will follow.
            Intent initialiseIntent = new Intent("com.cysadex.cp.Gamma.meeting.action.ZOOM_SDK_INIT");
            initialiseIntent.putExtra("com.cysadex.cp.Gammasdk initialised", initialised);
            initialiseIntent.putExtra("com.cysadex.cp.Gammasdk permanently failed", giveUp);
            mContext.sendBroadcast(initialiseIntent);
        }

        /**
         * Schedules initialize after delay milliseconds on the main looper; if the handler cannot
         * be created, the exception is logged and no retry is scheduled.
         */
        private void retrySdkInitAfter(long delay) {
            try {
                if (mHandler == null) {
                    mHandler = new Handler(mContext.getMainLooper());
                }
                mHandler.postDelayed(() -> {
                    sLog.i("Woken to initialise the meeting SDK after ", delay);
                    initialize(mContext);
                }, delay);
            } catch (Exception e) {
                sLog.exception("Unable to create handler to retry SDK initialize", e);
            }
        }
    }

    public interface ZoomAccountCallback {
        void onSuccess(@NonNull String zoomToken);
        void onFailure(AccessionMeetingError error);
    }

    public interface LoginCallback {
        void onSuccess();
        void onFailure(AccessionMeetingError error);
    }

    /**
     * Package-private; other code is expected to obtain the instance through getInstance.
     */
    AccessionMeetingSdk() {
        mZoomSDK = ZoomSDK.getInstance();
    }

    public static AccessionMeetingSdk getInstance() {
        if (sInstance == null) {
            sInstance = new AccessionMeetingSdk();
        }
        return sInstance;
    }

    /**
     * Does nothing when branding disallows meetings or the device is an emulator. Otherwise it
     * registers an authentication listener, reads the configured credentials, and skips
     * initialization when the SDK is already initialized with equal key, secret and domain. In any
     * other case it records the new values, cancels pending retries and starts SDK initialization
     * with a new listener.
     */
    public void initialize(@NonNull Context context) {
        boolean isAccessionMeetingAllowed = KoinJavaComponent.get(BrandingUtils.class).isAccessionMeetingAllowed();
        if (!isAccessionMeetingAllowed || DeviceCompatibility.isEmulator) {
            sLog.i("Ignoring request to initialise SDK as it's not supported");
            return;
        }

        mZoomSDK.addAuthenticationListener(new SDKAuthenticationListener());

        String appKey = AccessionMeetingUtils.getAppKey(context);
        String appSecret = AccessionMeetingUtils.getAppSecret(context);
        String appDomain = AccessionMeetingUtils.getAppDomain(context);

        // Logs the previous and new key and domain as "old->new"; the secret is never written to
        // the log.
        sLog.i("Attempting to initialise SDK with app key: ",
                mAppKey, "->", appKey, ", app secret: <hidden>",
                ", app domain: ", mAppDomain, "->", appDomain);

        // Check we aren't already initialized with the same key, secret and domain
        if (mZoomSDK.isInitialized() && mAppKey != null && mAppKey.equals(appKey) &&
                mAppSecret != null && mAppSecret.equals(appSecret) && mAppDomain != null &&
                mAppDomain.equals(appDomain)) {
            // The comparison also requires isInitialized, so a retry after a failed attempt with
            // unchanged credentials still reaches the SDK.
            sLog.i("Ignoring request to initialise SDK as it is already initialized");
            return;
        }

        sLog.i("Initialising SDK");
        // Stored before the result is known, so they reflect the attempt in progress rather than a
        // confirmed success.
        mAppKey = appKey;
        mAppSecret = appSecret;
        mAppDomain = appDomain;

        // Clears delayed retry tasks so a pending retry cannot start a second initialization after
        // this one.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        SdkInitializeListener initializeListener = new SdkInitializeListener(context);

        mZoomSDK.initialize(context, mAppKey, mAppSecret, mAppDomain, false, initializeListener);

        // Only when the app uses notification channels is the meeting notification channel set, to
        // "call_channel".
        if (NotificationChannelManager.useNotificationChannels()) {
            // Use our own notification channel for meetings
            MeetingSettingsHelper meetingSettingsHelper = mZoomSDK.getMeetingSettingsHelper();
            if (meetingSettingsHelper != null) {
                sLog.i("Setting meeting notification channel.");
                meetingSettingsHelper.setConfNotificatonChannelId("call_channel");
            } else {
                sLog.w("MeetingSettingsHelper is null - unable to set meeting notificaiton channel");
            }
        }
    }

    /**
     * Branding is checked on every call, so this returns false when meetings are not allowed, even
     * if the SDK itself is initialized.
     */
    public boolean isInitialized() {
        boolean isAccessionMeetingAllowed = KoinJavaComponent.get(BrandingUtils.class).isAccessionMeetingAllowed();
        return isAccessionMeetingAllowed && mZoomSDK.isInitialized();
    }

    /**
     * Direct pass-through to the SDK; callers are expected to check isInitialized first.
     */
    public @NonNull MeetingService getMeetingService() {
        return mZoomSDK.getMeetingService();
    }

    public @NonNull PreMeetingService getPreMeetingService() {
        return mZoomSDK.getPreMeetingService();
    }

    /**
     * Checks that we can do meeting-related actions, and if so to see if we have
     * a valid Zoom token to log in with
     */
    public void attemptLogin(@NonNull EngineContextInterface engineContext) {
        // Starts a login with the stored token without queueing a callback. Nothing happens if
        // meetings are not allowed for the mailbox or no token is stored. Any result only drains
        // whatever callbacks ensureLoggedIn has already queued.
        long mailboxId = MailboxId.getFromSharedPrefs(engineContext);
        try {
            AccountManagementInterface accountManagement =
                    engineContext.getAccountManagementInterface();
            if (accountManagement.isAccessionMeetingAllowed(mailboxId)) {
                String zoomToken = accountManagement.getZoomToken(mailboxId);
                if (zoomToken != null) {
                    sLog.i("Attempting Zoom SDK login with token");
                    mZoomSDK.loginWithSSOToken(zoomToken);
                }
            }
        } catch (AccountException e) {
            sLog.exception("Unexepctedly not logged in", e);
        }
    }

    public void logout() {
        // Skipped when not logged in; otherwise the listener's logout handler fails any pending
        // login callbacks.
        if (mZoomSDK.isLoggedIn()) {
            sLog.i("Logging out Zoom");
            mZoomSDK.logoutZoom();
        }
    }

    /**
     * @param forceCreate If we should request the immediate creation of a new Zoom account
     */
    void ensureLoggedIn(@NonNull AccountManagementInterface accountManagement,
            @NonNull MailboxManager mailboxManager, long mailboxId,
            @NonNull LoginCallback loginCallback,
            boolean forceCreate) {
        // With forceCreate false and the SDK already logged in, success is reported at once. With
        // forceCreate false and not logged in, the stored token is used, or an account is created
        // if none exists. With forceCreate true, a new account is always created, even when
        // already logged in. A token leads to the callback being queued and a token login.
        // Failures to get a token are reported to loginCallback directly, without queueing.
        sLog.i("ensureLoggedIn");
        if (!forceCreate && mZoomSDK.isLoggedIn()) {
            sLog.i("Already logged in");
            loginCallback.onSuccess();
        } else {
            ZoomAccountCallback zoomAccountCallback = new ZoomAccountCallback() {
                @Override
                public void onSuccess(@NonNull String zoomToken) {
                    sLog.i("Got Zoom token, now attempt login");
                    // First, store the callback so we can notify when the SDK confirms login
                    mZoomAccountLoginCallbacks.add(loginCallback);
                    // Next, attempt login with the new token
                    mZoomSDK.loginWithSSOToken(zoomToken);
                }

                @Override
                public void onFailure(AccessionMeetingError error) {
                    sLog.e("Failed to create Zoom account: ", error);
                    loginCallback.onFailure(error);
                }
            };
            if (forceCreate) {
                createZoomAccount(accountManagement, mailboxManager, mailboxId, zoomAccountCallback);
            } else {
                ensureAccountExists(accountManagement, mailboxManager, mailboxId,
                        zoomAccountCallback);
            }
        }
    }

    /**
     * Get the Zoom token for this user. If one isn't found then create a new Zoom account first
     * and use the token from that.
     *
     * Calls the callback with the token on success
     */
    private static void ensureAccountExists(@NonNull AccountManagementInterface accountManagement,
            @NonNull MailboxManager mailboxManager, long mailboxId,
            @NonNull ZoomAccountCallback callback) {
        // Reports one of three outcomes through the callback: the stored token, a newly created
        // account's token, or NOT_PERMITTED / ACCESSION_LOGGED_OUT when meetings are not allowed
        // or the mailbox is not logged in.
        sLog.i("ensureAccountExists");
        try {
            if (accountManagement.isAccessionMeetingAllowed(mailboxId)) {
                String zoomToken = accountManagement.getZoomToken(mailboxId);
                if (zoomToken != null) {
                    sLog.i("Account already exists");
                    callback.onSuccess(zoomToken);
                } else {
                    createZoomAccount(accountManagement, mailboxManager, mailboxId, callback);
                }
            } else {
                sLog.e("Accession Meeting is not allowed for this user. " +
                        "Should not be doing something that requires a Zoom account.");
                callback.onFailure(AccessionMeetingError.NOT_PERMITTED);
            }
        } catch (AccountException e) {
            sLog.w("Mailbox not logged in", e);
            callback.onFailure(AccessionMeetingError.ACCESSION_LOGGED_OUT);
        }
    }

    /**
     * Clears the stored Zoom user id and token, then asks the mailbox's work request manager to
     * create an account, which reports back through the same callback. An AccountException from
     * either step is reported as ACCESSION_LOGGED_OUT.
     */
    private static void createZoomAccount(@NonNull AccountManagementInterface accountManagement,
            @NonNull MailboxManager mailboxManager, long mailboxId,
            @NonNull ZoomAccountCallback callback) {
        try {
            accountManagement.resetZoomUserIdAndToken(mailboxId);
            sLog.i("Making a request to create a new Zoom account");
            mailboxManager.findWorkRequestManager(mailboxId).createZoomAccount(callback);
        } catch (AccountException e) {
            sLog.w("Mailbox not logged in", e);
            callback.onFailure(AccessionMeetingError.ACCESSION_LOGGED_OUT);
        }
    }
}
