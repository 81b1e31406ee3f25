/*
 * Manages SIP registration and call control on top of a PJSUA instance, turning network changes,
 * telephony call state, power and idle broadcasts, native outgoing-call broadcasts and PJSIP
 * result intents into register, unregister and call-manager actions. The engine constructs it,
 * calls onCreate with a Handler and CallManager, routes PJSIP and user intents to the on* methods,
 * and finally calls onDestroy. checkForConnectivityChange keeps the last seen network, BSSID,
 * local addresses and connected flags, and reports whether a change warrants re-registering;
 * onConnectivityChange then acts on that. Registration state lives in one field and is pushed to
 * the status notifier and to every registered listener. Stored PPS data gates registration and
 * configures PJSUA.
 */
package com.cysadex.call;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.call.RegistrationStateListener.RegistrationState;
import com.cysadex.call.frontend.CallHelper;
import com.cysadex.call.frontend.MakeCallActivity;
import com.cysadex.common.BatteryReporter;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.MailboxId;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.compat.Compat;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.notifications.ErrorsIntent;
import com.cysadex.engine.notifications.PasswordIntent;
import com.cysadex.log.Logger;
import com.cysadex.network.Network;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.pjsip.PPSData;
import com.cysadex.settings.frontend.VoWiFiHelper;
import com.cysadex.vm.exceptions.AccountException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.koin.java.KoinJavaComponent;

/**
 * mContext, mStore, network, ppsStalePeriodInMs and the PPS fetch and refresh helpers used below
 * are inherited from PPSManager. Most call methods forward straight to mCallManager, so they rely
 * on onCreate having run and onDestroy not yet having cleared it.
 */
public class PJSipManager extends PPSManager implements SipManager
{
    private static final String TAG = "PJSipManager";
    private static final Logger sLog = new Logger(PJSipManager.class);
    /**
     * Filled lazily by getPJSUA; go through that method rather than reading this field directly.
     */
    private PJSUA mPjsua;
    /**
     * Created in onCreate, cleared on every connectivity change, given every register result in
     * onRegState, and cleared and nulled in onDestroy.
     */
    private NatTracker mNatTracker;
    /**
     * Schedules the next register attempt or refresh. Each path that registers explicitly cancels
     * it first so that a pending retry does not send a duplicate REGISTER.
     */
    private RegistrationTimer mRegistrationTimer;
    private final RegistrationReporter mRegistrationReporter;
    private final ToastDisplayer mToaster;
    private AudioRouteManager mAudioRouteManager;
    private CallManager mCallManager;
    /**
     * Set only by checkForConnectivityChange. It is true when the active network is connected and,
     * if cell VoIP is not allowed, that network is wifi.
     */
    private boolean mConnected;
    /**
     * True only when connected and the active network type is TYPE_WIFI; it is computed before the
     * cell-VoIP restriction is applied to mConnected.
     */
    private boolean mWifiConnected;
    private TelephonyManager mTelephonyManager;
    /**
     * Supplied in onCreate; used to delay the cell-call hold, and every callback on it is removed
     * in onDestroy.
     */
    private Handler mHandler;
    /**
     * Acquired in enterCall and released in exitCall, so those two calls must be made in pairs.
     */
    private PowerManager.WakeLock mPartialWakeLock;
    /**
     * Acquired in onCreate and held for the life of the manager; it is released in onDestroy.
     */
    private WifiManager.WifiLock mWifiLock;
    /**
     * Created in onCreate but acquired only in enterCall and released in exitCall, so the
     * high-performance mode applies only during calls.
     */
    private WifiManager.WifiLock mWifiLockHiPerf;
    /**
     * Local address the SIP transport reported in onTransportConnected; null after a transport
     * failure. checkForConnectivityChange uses it in preference to comparing whole address sets.
     */
    private String mLocalIpAddress;
    /**
     * Mode passed to createWifiLock for mWifiLockHiPerf; the value is declared here rather than
     * read from WifiManager.
     */
    private static final int WIFI_MODE_FULL_HIGH_PERF = 3;

    /**
     * Guarded by this object's monitor through the synchronized register, unregister and
     * setRegistrationState methods.
     */
    private final List<RegistrationStateListener> mRegistrationStateListeners =
        new ArrayList<RegistrationStateListener>();

    /**
     * Seeded in onCreate and changed through setRegistrationState. makeCall, onUserPresent and
     * OutgoingCallReceiver read it to decide whether to place calls or retry registration.
     */
    private RegistrationState mRegistrationState;
    
    /**
     * Every receiver the constructor registers is added here so that onDestroy can unregister each
     * one.
     */
    private final List<BroadcastReceiver> mBroadcastReceivers;

    /**
     * Result of bindService in onCreate; onDestroy unbinds only when it is true.
     */
    private boolean mServiceBound;

    /**
     * Binding is asynchronous, so mAccountManagementInterface stays null until onServiceConnected
     * runs; isPrimary and isVideoAllowed fall back to defaults while it is null.
     * onServiceDisconnected leaves the last interface in place.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The cast assumes AccessionService returns a LocalBinderInterface, which holds for an
            // in-process bind.
            LocalBinderInterface realBinder = (LocalBinderInterface)binder;
            mAccountManagementInterface = realBinder.getAccountInterface();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }
    };

    /**
     * Active network at the last check, null when there was none; comparing it with the current
     * one decides the kind of change.
     */
    private NetworkInfo mLastNetworkInfo;
    /**
     * Last non-null active network. Unlike mLastNetworkInfo, it survives a gap with no network, so
     * a type change across that gap can still be detected.
     */
    private NetworkInfo mLastConnectedNetworkInfo;

    /**
     * Previous mConnected, so that a flip in the connected flag on its own counts as a network
     * change.
     */
    private boolean mLastConnected;
    /**
     * Updated only when a BSSID is read, so it keeps the last access point across periods on cell
     * data.
     */
    private String mLastBSSID;
    private HashSet<String> mLastLocalIpAddresses = new HashSet<String>();
    /**
     * Set when a re-register follows a connectivity change or transport failure; the next 200
     * register result clears it and patches all calls once.
     */
    private boolean mPatchCallsAfterConnectivityChange;
    private AccountManagementInterface mAccountManagementInterface;
    /**
     * Unregister status that triggers one reconfigure of PJSUA and a single retry in
     * onUnregisterRequest.
     */
    private static final int PJSIP_EBUSY = 171001;
    /**
     * Milliseconds to wait after losing wifi, when cell VoIP is not allowed, before dropping
     * active calls; wifi returning within this time cancels the drop.
     */
    private static final int HANGUP_DELAY = 5000;
    /**
     * At most one hang-up task is pending at a time; reads and writes happen under this object's
     * monitor.
     */
    private TimerTask mHangUpTask;
    /**
     * Runs hang-up tasks on its own thread rather than on mHandler. It is cancelled in onDestroy,
     * which discards any pending task.
     */
    private final Timer mHangUpTimer = new Timer("hangUpTimer");

    /**
     * Posted with a delay when the cell phone goes off-hook; it tells the call manager that a cell
     * call is active so that VoIP calls can be held.
     */
    private final Runnable mCellCallRunner = () -> {
        if (mCallManager != null) {
            mCallManager.onActiveCellCall();
        } else {
            sLog.e("Call manager is null - unable to notify it of cell call");
        }
    };

    /**
     * Registered for call-state changes in onCreate and removed in onDestroy.
     */
    private final PhoneStateListener mPhoneStateListener = new PhoneStateListener()
    {
        @Override
        public void onCallStateChanged(int state, String incomingNumber)
        {
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                sLog.i("Hold any call as cell is off-hook");
                // The 500 ms delay means a brief off-hook does not hold VoIP calls. For example,
                // OFFHOOK followed by IDLE 300 ms later removes the runner at the else branch
                // before it runs.
                mHandler.postDelayed(mCellCallRunner, 500);
            } else {
                mHandler.removeCallbacks(mCellCallRunner);
            }

            // IDLE resumes held calls even when the delayed hold never ran, so onInactiveCellCall
            // can arrive without a matching onActiveCellCall.
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (mCallManager == null) {
                    sLog.e("Call manager has been destroyed - unable to resume any held calls");
                } else {
                    sLog.i("Resume any held calls");
                    mCallManager.onInactiveCellCall();
                }
            }
        }
    };

    public PJSipManager(EngineContextInterface context)
    {
        // The receivers registered below stay registered until onDestroy unregisters them, so
        // onDestroy must be called even if onCreate never ran.
        super(context);
        sLog.i("Constructor ", this);
        mRegistrationReporter = context.getRegistrationReporter();
        mToaster = context.newToastDisplayer();
        // First snapshot of network parameters, used as the "old" value in the first
        // network-changed analytic.
        mPrevNetworkAnalyticParams = getNetworkParamsOrNull();

        // At most four receivers are added below: power save, device idle, the STAMINA receiver
        // and the outgoing-call receiver.
        mBroadcastReceivers = new ArrayList<BroadcastReceiver>(4);

        // On Lollipop, listen for power save mode changes.
        if (android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP ||
            android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            IntentFilter filterPowerSave = new IntentFilter();
            filterPowerSave.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            final BroadcastReceiver powerSaveModeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onPowerSaveModeChanged();
                }
            };
            mBroadcastReceivers.add(powerSaveModeReceiver);
            context.registerReceiver(powerSaveModeReceiver, filterPowerSave);
        }

        // From Marshmallow on, watch for doze mode changes so that we can
        // re-register when the device leaves it.
        if (!Compat.preMarshmallow()) {
            IntentFilter filterDeviceIdle = new IntentFilter();
            filterDeviceIdle.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            final BroadcastReceiver deviceIdleReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    onDeviceIdleChanged();
                }
            };
            mBroadcastReceivers.add(deviceIdleReceiver);
            context.registerReceiver(deviceIdleReceiver, filterDeviceIdle);
        }

        // On Sony devices, log changes to STAMINA mode
        if (Build.MANUFACTURER != null && Build.MANUFACTURER.equals("Sony")) {
            IntentFilter filterStamina = new IntentFilter();
            filterStamina.addAction("com.sonymobile.SUPER_STAMINA");
            filterStamina.addAction("com.sonymobile.SUPER_STAMINA_SETTING_CHANGED");
            final BroadcastReceiver superStaminaReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Actions are matched by index in the filter, in the order they were added: 0
                    // is the state broadcast and 1 is the setting-changed broadcast.
                    if (intent.getAction().equals(filterStamina.getAction(0))) {
                        boolean staminaOn = 
                                intent.getBooleanExtra("state", false);
                        sLog.i("STAMINA mode is ", staminaOn);
                    } else if (intent.getAction().equals(filterStamina.getAction(1))) {
                        sLog.i("User maybe changed STAMINA setting");
                    }
                }
            };
            mBroadcastReceivers.add(superStaminaReceiver);
            context.registerReceiver(superStaminaReceiver, filterStamina);
        }
        
        // NEW_OUTGOING_CALL is an ordered broadcast. Priority 2 places this receiver ahead of
        // default-priority receivers, which lets OutgoingCallReceiver cancel the native call
        // before those receivers see it.
        IntentFilter intentFilter =
                new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
        intentFilter.setPriority(2);
        BroadcastReceiver receiver = new OutgoingCallReceiver();
        mBroadcastReceivers.add(receiver);
        context.registerReceiver(receiver, intentFilter);
    }

    public void onCreate(Handler handler, CallManager callManager)
    {
        // Order matters here: mCallManager and mNatTracker must be set before
        // checkForConnectivityChange runs, because that check can cancel call events and read the
        // active-call state through the call manager.
        sLog.i("onCreate ", this);
        mRegistrationReporter.serviceStarted();

        mNatTracker = mContext.newNatTracker();

        mHandler = handler;
        mAudioRouteManager = AudioRouteManager.getInstance(mContext.getApplicationContext());
        mCallManager = callManager;

        mTelephonyManager =
            (TelephonyManager)mContext.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Starts mPhoneStateListener, which posts to mHandler, so the handler is assigned above
        // before this line.
        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        mPartialWakeLock =
            powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        
        WifiManager wifiManager =
            (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, TAG);
        // This lock is held until onDestroy; the high-performance lock created next is not
        // acquired until a call starts.
        mWifiLock.acquire();

        mWifiLockHiPerf = wifiManager.createWifiLock(WIFI_MODE_FULL_HIGH_PERF, TAG);

        // Clears notifications left from earlier runs before any new registration state is shown.
        mContext.getSipStatusNotify().clearNotifications();

        mRegistrationTimer = mContext.newRegistrationTimer();

        // Primes the last-network, BSSID, address and connected fields. The result is ignored here
        // because no registration has been attempted yet.
        checkForConnectivityChange();

        // Set directly, without notifying listeners. FAILED when the user wants registration, so
        // that onUserPresent retries through registerIfReady; INACTIVE otherwise.
        mRegistrationState =
            mStore.shouldRegister() ? RegistrationState.FAILED : RegistrationState.INACTIVE;

        // With a CP username but no PPS data, a PPS fetch is started. With stored data, PJSUA is
        // configured from it and a refresh is scheduled. Without a username nothing is set up
        // here.
        PPSData ppsData = mStore.getPPSData();
        if (mStore.getCPUsername() != null) {
            if (ppsData == null) {
                sLog.i("Have CP information but no PPS data - get some");
                getPPSConfig(null);
            } else {
                configurePJSIP();
                getPJSUA().configure();
                schedulePPSRefresh(ppsData);
            }
        }

        Intent intent = new Intent(mContext, AccessionService.class);
        // Binding completes asynchronously; see mServiceConnection.
        mServiceBound = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

    }

    @Override
    public CallManager getCallManager() 
    {
        return mCallManager;
    }
    
    @Override
    public AudioRouteManager getAudioRouteManager() 
    {
        return mAudioRouteManager;
    }
    
    @Override
    public void onDestroy()
    {
        // Assumes onCreate has run, because mTelephonyManager, mWifiLock, mPartialWakeLock and
        // mHandler are dereferenced without null checks.
        sLog.i("onDestroy ", this);

        // Cancelled first so that a pending hang-up task cannot run while the call manager is
        // being torn down below.
        mHangUpTimer.cancel();
        
        for (BroadcastReceiver broadcastReceiver : mBroadcastReceivers) {
            mContext.unregisterReceiver(broadcastReceiver);
        }

        mRegistrationReporter.serviceStopped();

        mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        if (mAudioRouteManager != null) {
            mAudioRouteManager.onDestroy();
            mAudioRouteManager = null;
        }
        
        mContext.getSipStatusNotify().clearNotifications();

        if (mCallManager != null) {
            mCallManager.onDestroy();
            mCallManager = null;
        }

        // PJSUA is destroyed only after the call manager, so call teardown can still reach it.
        // getPJSUA fetches an instance even if none was used before.
        getPJSUA().destroy();

        if (mNatTracker != null) {
            mNatTracker.clear();
            mNatTracker = null;
        }

        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }

        if (mWifiLockHiPerf != null && mWifiLockHiPerf.isHeld()) {
            mWifiLockHiPerf.release();
        }

        if (mPartialWakeLock.isHeld()) {
            mPartialWakeLock.release();
        }

        if (mServiceBound) {
            mContext.unbindService(mServiceConnection);
        }
        // Removes every pending callback, including a delayed mCellCallRunner.
        mHandler.removeCallbacksAndMessages(null);
        cancelScheduledPPSConfigRetry();
    }

    /**
     * If we have PPS data, register with pjsip
     */
    private void registerIfReady()
    {
        // Without PPS data a fetch is started and this call registers nothing.
        PPSData ppsData = mStore.getPPSData();
        if (ppsData == null) {
            sLog.w("Want to register but have no PPS data");
            getPPSConfig(null);
            return;
        }

        // The persisted user choice is checked, so onRegisterRequest must set it before calling
        // here.
        if (mStore.shouldRegister()) {
            sLog.i("user wants us to be registered");

            // A null domain is treated as incomplete PPS data; NO_ACCOUNT is reported only when a
            // CP username exists, otherwise the state is left as it is.
            if (mStore.getDomain() != null) {
                getPJSUA();  // make sure we have the PJSUA instance
                ConnectivityChangeType changeType;
                // A pending connectivity change takes precedence, because onConnectivityChange
                // registers itself and resets the transport when the network changed.
                if ((changeType = checkForConnectivityChange()).isChange()) {
                    onConnectivityChange(changeType);
                } else if (mConnected) {
                    mRegistrationTimer.cancelScheduled();
                    // Passes false, so no transport reset, unlike the connectivity-change path. A
                    // status of 0 means only that the request was sent; the outcome arrives later
                    // in onRegState.
                    int status = getPJSUA().register(false);
                    mRegistrationReporter.registerReturnStatus(status);
                    if (status == 0) {
                        // An already ACTIVE state is kept during a refresh, so listeners do not
                        // see a transition back to ACTIVATING.
                        if (mRegistrationState != RegistrationState.ACTIVE) {
                            setRegistrationState(RegistrationState.ACTIVATING);
                        }
                    } else {
                        setRegistrationState(RegistrationState.FAILED);
                        // On a send failure the retry is scheduled after the PPS register timeout.
                        ppsData = mStore.getPPSData();
                        mRegistrationTimer.scheduleNext(ppsData.mRegisterTimeout, false);
                    }
                } else if (Constants.getBoolean(mContext, "com.cysadex.cp.Gamma.FirstLogin", true)) {
                    long mailboxId = MailboxId.getFromSharedPrefs(mContext);
                    if (mailboxId != Constants.MAILBOX_ID_LOGGED_OUT && mAccountManagementInterface != null) {
                        sLog.i("Logout because we can't connect to try a REGISTER");
                        mAccountManagementInterface.logoutAccount(mailboxId,
                                                                  "SIP Error");
                    }
                } else {
                    sLog.i("Not connected (is cell voip allowed?)");
                    setRegistrationState(RegistrationState.FAILED);
                }
            } else {
                sLog.i("Have no PPS data (domain is null)");
                if (mStore.getCPUsername() != null) {
                    setRegistrationState(RegistrationState.NO_ACCOUNT);
                }
            }
        }
    }

    @Override
    public void onRegisterRequest(int requestCount)
    {
        // requestCount is used only for logging, in hexadecimal.
        sLog.i("onRegisterRequest for code ", Integer.toHexString(requestCount));
        // Persisted before registerIfReady, which reads shouldRegister.
        mStore.setRegister(true);
        mRegistrationReporter.registerRequested();
        registerIfReady();
    }

    @Override
    public void onUnregisterRequest(boolean shuttingDown)
    {
        sLog.i("onUnregisterRequest");
        // Cleared first so that a later 200 result arriving in onRegState takes the branch that
        // undoes the registration.
        mStore.setRegister(false);
        mRegistrationReporter.deregisterRequested();
        int status = getPJSUA().unregister();
        // On the busy status PJSUA is reconfigured and the unregister is tried once more; the
        // second status is reported whatever it is.
        if (status == PJSIP_EBUSY) {
            sLog.i("PJSIP is busy. Creating a new dialog for the unregister");
            getPJSUA().configure();
            status = getPJSUA().unregister();
        }
        mRegistrationReporter.unregisterReturnStatus(status);
        // The state becomes INACTIVE whatever the unregister status was.
        setRegistrationState(RegistrationState.INACTIVE);
        mRegistrationTimer.cancelScheduled();
        cancelScheduledPPSConfigRetry();
        if (shuttingDown) {
            // Clear everything held in the SIP store.
            mStore.clear();
        }
        // Called on every unregister, so this manager should not be used after this method
        // returns.
        mContext.destroySipManager();
    }

    @Override
    public void onRegState(Intent intent)
    {
        // Defaults apply when an extra is missing: the result is -1, which matches none of the
        // codes below, and isReg defaults to true.
        int result = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.REG_STATE", -1);
        boolean isReg = intent.getBooleanExtra("com.cysadex.cp.Gamma.pjsip.IS_REG", true);
        int proxyIndex = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.PROXY_INDEX", 0);
        sLog.i("onRegState ", result, " register: ", isReg);
        PPSData ppsData = mStore.getPPSData();
        // A negative or missing expiry falls back to the PPS register timeout. This reads ppsData,
        // so stored PPS data is expected whenever an expiry is missing.
        int expires = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.REG_EXPIRES", -1);
        if (expires < 0) {
            expires = ppsData.mRegisterTimeout;
        }

        ConnectivityChangeType changeType;
        // A connectivity change takes precedence: this result is not processed and
        // onConnectivityChange starts a fresh register instead.
        if ((changeType = checkForConnectivityChange()).isChange()) {
            onConnectivityChange(changeType);
        } else if (mStore.shouldRegister()) {
            sLog.i("User wants us to register");
            // Unregister results are ignored while the user wants registration; only register
            // results change state.
            if (isReg) {
                mRegistrationReporter.registerResult(result, proxyIndex);

                if (result == 200) {
                    setRegistrationState(RegistrationState.ACTIVE);
                    // On success the refresh is scheduled after the reported expiry, with true
                    // marking success; a failure below schedules a retry with false.
                    mRegistrationTimer.scheduleNext(expires, true);
                    long mailboxId = MailboxId.getFromSharedPrefs(mContext);
                    ErrorsIntent.get().clearCFSError(mContext, mailboxId);
                    ErrorsIntent.get().clearCaptivePortal(mContext, mailboxId);

                    // Consumed once, so calls are patched only on the first successful register
                    // after a change.
                    if (mPatchCallsAfterConnectivityChange) {
                        sLog.w("Patching all calls after connectivity change");
                        mPatchCallsAfterConnectivityChange = false;
                        mCallManager.patchAllCalls();
                    }

                    // Re-enables mid-call keep-alive after a re-register during an active call, as
                    // enterCall does when branding allows it.
                    if (mCallManager.isActiveCall()) {
                        getPJSUA().enableMidcallKeepAlive(true);
                    }

                    // Cleared on the first success, after which failures other than 403, 404 and
                    // 410 no longer log the account out.
                    Constants.putBoolean(mContext, "com.cysadex.cp.Gamma.FirstLogin", false);
                } else {
                    setRegistrationState(RegistrationState.FAILED);
                    mRegistrationTimer.scheduleNext(expires, false);
                    // Logout rule: 403, 404 and 410 always log out. Any other result of 400 or
                    // more, except 503, logs out only while FirstLogin is still true. For example,
                    // 486 logs out before the first success but not after; 503 never does.
                    if (result == 401) {
                        // Our password has been rejected, so clear the token
                        // and make the user re-authenticate.
                        handleAuthError();
                    } else if (result == 403 || result == 404 || result == 410
                            || (Constants.getBoolean(mContext, "com.cysadex.cp.Gamma.FirstLogin", true)
                                && result >= 400 && result != 503)) {
                        sLog.i("Have error on register");
                        long mailboxId = MailboxId.getFromSharedPrefs(mContext);
                        if (mailboxId != Constants.MAILBOX_ID_LOGGED_OUT) {
                            sLog.i("Logout!");
                            mAccountManagementInterface.logoutAccount(mailboxId, "SIP Error");
                        }
                    }

                    // Check for WiFi sign in.
                    long mailboxId = MailboxId.getFromSharedPrefs(mContext);
                    String username = mStore.getCPUsername();
                    ErrorsIntent.get().clearCFSError(mContext, mailboxId);
                    ErrorsIntent.get().raiseRegistrationError(mContext, mailboxId, username);
                    if (mWifiConnected && mContext.newCaptivePortalCheck().inPortal()) {
                        sLog.w("in a captive portal!");
                        ErrorsIntent.get().raiseCaptivePortal(mContext, mailboxId, username);
                    } else {
                        ErrorsIntent.get().clearCaptivePortal(mContext, mailboxId);
                    }
                }
                // The NAT tracker sees every register result while registration is wanted,
                // successes and failures alike.
                mNatTracker.onRegResult(result);
            }
        } else {
            // Registration is not wanted but one succeeded, for example one that was in flight
            // when the user unregistered, so it is undone.
            if (isReg && result == 200) {
                int status = getPJSUA().unregister();
                mRegistrationReporter.unregisterReturnStatus(status);
                mRegistrationTimer.cancelScheduled();
            }
        }
    }

    @Override
    public void onTransportConnected(Intent intent)
    {
        String ip = intent.getStringExtra("com.cysadex.cp.Gamma.pjsip.LOCAL_ADDRESS");
        sLog.i("Local ip address: ", ip);
        // Kept so that checkForConnectivityChange can tell whether the address the transport is
        // bound to has gone.
        mLocalIpAddress = ip;
    }

    @Override
    public void onTransportFailed()
    {
        sLog.i("onTransportFailed");
        // Cleared so that the next connectivity check compares whole address sets instead.
        mLocalIpAddress = null;
        if (mStore.shouldRegister()) {
            setRegistrationState(RegistrationState.FAILED);
            mRegistrationReporter.transportFailure();
            ConnectivityChangeType changeType;
            if ((changeType = checkForConnectivityChange()).isChange()) {
                onConnectivityChange(changeType);
            } else if (mConnected && MailboxId.getFromSharedPrefs(mContext) != Constants.MAILBOX_ID_LOGGED_OUT) {
                sLog.i("Indicate that we should patch calls after re-register");
                mPatchCallsAfterConnectivityChange = true;
                mRegistrationTimer.cancelScheduled();
                PPSData ppsData = mStore.getPPSData();
                mRegistrationTimer.scheduleNext(ppsData.mRegisterTimeout, false);
            }
        }
    }

    @Override
    public void enterCall()
    {
        sLog.i("enterCall");
        // Must be balanced by exitCall, which releases the lock.
        mPartialWakeLock.acquire();
        
        // Guarded by isHeld, so a repeated enterCall does not add another hold on the
        // high-performance lock.
        if (mWifiLockHiPerf != null && !mWifiLockHiPerf.isHeld()) {
            mWifiLockHiPerf.acquire();
        }
        
        // Set up audio context
        mAudioRouteManager.beginAudioContext(AudioRouteManager.AudioRoute.BLUETOOTH);

        // Keep-alive during calls depends on the branding setting here; onRegState can still
        // enable it after a re-register during an active call.
        if (KoinJavaComponent.get(BrandingUtils.class).useSipKeepAlive())
        {
            getPJSUA().enableMidcallKeepAlive(true);
        }
    }

    @Override
    public void exitCall()
    {
        // Disabled on every exit, whichever path enabled it.
        getPJSUA().enableMidcallKeepAlive(false);
        sLog.i("exitCall");
        
        mAudioRouteManager.endAudioContext();
        
        if (mWifiLockHiPerf != null && mWifiLockHiPerf.isHeld()) {
            mWifiLockHiPerf.release();
        }
        mPartialWakeLock.release();
    }

    @Override
    public void onMediaState(Intent intent)
    {
        // Extras default to -1 for the call id and 0 for direction and state when missing.
        int callId = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", -1);
        int direction = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.MEDIA_DIR", 0);
        int state = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.MEDIA_STATE", 0);
        mCallManager.onMediaState(callId, direction, state);
    }

    @Override
    public void onCallState(Intent intent)
    {
        int state = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_STATE", -1);
        int callId = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", -1);
        int remoteVideoState = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.REMOTE_VIDEO", -1);

        int lastStatus = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.LAST_STATUS", -1);
        String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        boolean emergency = intent.getBooleanExtra("com.cysadex.cp.Gamma.EmergencyCall", false);

        // CALL_STATE_INCOMING is not passed on to the call manager.
        if (state != Constants.CALL_STATE_INCOMING) {
            sLog.i("onCallState ", state, " for call ", callId, " with remotevideo ", remoteVideoState);
            mCallManager.onCallState(callId, state, lastStatus, remoteVideoState, intent.getExtras());
        }
        // A 401 on disconnect is handled like a rejected registration: the token is invalidated
        // and the user is asked for the password.
        if (state == Constants.CALL_STATE_DISCONNECTED && lastStatus == 401) {
            sLog.i("Auth error kills call");
            handleAuthError();
        } else if ((state == Constants.CALL_STATE_DISCONNECTED)
                        && (lastStatus == 380 || lastStatus >= 500 || lastStatus == 424)
                        && emergency
                        && (number != null)) {
            Intent callIntent = new Intent(mContext, MakeCallActivity.class)
                .setAction("com.cysadex.cp.Gamma.call.action.CALL")
                .putExtra(Intent.EXTRA_PHONE_NUMBER, number)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            boolean hasGeolocation = intent.getBooleanExtra("com.cysadex.cp.Gamma.Geolocation", false);

            // 424 with geolocation attached retries the call without location; any other case,
            // including 424 without geolocation, goes to the native dialler as a mobile call.
            if (lastStatus == 424 && hasGeolocation) {
                sLog.i("Geolocation error kills call, trying again without location.");
                callIntent.putExtra("com.cysadex.cp.Gamma.RetryWithoutLocation", true);
            } else {
                sLog.i("Received error response to an emergency call, retrying on native dialler");
                callIntent.putExtra("outgoing_call_type", OutgoingType.MOBILE);
            }

            mContext.startActivity(callIntent);
        }
        
    }

    /**
     * Invalidates the cached auth token for the CP username account so that the next token request
     * needs fresh credentials, then sends a password request for the current mailbox.
     */
    private void handleAuthError() {
        sLog.w("Auth error");
        // Invalidate the auth token and ask the user for the password again.
        String accountType = Constants.ACCOUNT_TYPE;
        Account account = new Account(mStore.getCPUsername(), accountType);
        AccountManager am = AccountManager.get(mContext);
        String authToken = am.peekAuthToken(account, accountType);
        am.invalidateAuthToken(accountType, authToken);

        PasswordIntent.get().send(mContext,
                MailboxId.getFromSharedPrefs(mContext),
                mStore.getCPUsername(),
                false);
    }

    @Override
    public void makeCall(Intent intent) 
    {
        sLog.i("makeCall");

        // If an activity has supplied a result receiver for the result of starting the call, pull
        // it out now.
        ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra("result_receiver");

        // Both failure paths send the same "No network" label to the receiver; only the toast text
        // differs.
        if (!mConnected) {
            sLog.e("Asked to make call when no network connection");
            mToaster.showToast(R.string.error_toast_preamble_call, R.string.ERROR_NETWORK_ERROR, 0, 0, Toast.LENGTH_LONG);
            if (receiver != null) {
                receiver.send(Constants.MAKE_CALL_ERROR, MakeCallActivity.createMakeCallResultBundle("No network"));
            }
            return;
        }
        if (mRegistrationState != RegistrationState.ACTIVE) {
            sLog.e("Asked to make call when not registered");
            Network network = Network.getInstance(mContext);
            SipStore sipStore = SipStore.getInstance(mContext);

            int errorId;
            // Message choice: no data connection at all; cell only with cell VoIP not allowed;
            // otherwise registration simply is not active.
            if (!network.isConnected()) {
                sLog.i("Tried to make call with no network connection");
                errorId = R.string.notify_need_data_connection;
            } else if (!sipStore.isCellVoipAllowed() && !network.isWifiConnected()) {
                sLog.i("Tried to make call with no wifi and 3G not allowed");
                errorId = R.string.notify_need_wifi;
            } else {
                errorId = R.string.toast_not_active;
            }

            mToaster.showToast(R.string.error_toast_preamble_call, errorId, 0, 0, Toast.LENGTH_LONG);

            if (receiver != null) {
                receiver.send(Constants.MAKE_CALL_ERROR, MakeCallActivity.createMakeCallResultBundle("No network"));
            }

            // A failed registration is retried here, so the user can place the call again once
            // registration succeeds.
            onUserPresent();
            return;
        }
        mCallManager.makeCall(intent);
    }

    @Override
    public int sendIM(byte[] data, String destination, String contentType, String localUri, String callId) {
        // Returns the PJSUA status unchanged.
        PJSUA pjsua = getPJSUA();
        return pjsua.sendIm(data, destination, contentType, localUri, callId);
    }    
    
    @Override
    public boolean isPrimary()
    {
        // Returns false until the account service has bound.
        if (mAccountManagementInterface == null) {
            return false;
        }

        long accountId = MailboxId.getFromSharedPrefs(mContext);
        return mAccountManagementInterface.getPrimaryPhone(accountId);
    }

    @Override
    public boolean isVideoAllowed()
    {
        // Defaults to allowing video when the account service is not bound or the lookup throws.
        if (mAccountManagementInterface == null) {
            return true;
        }

        long accountId = MailboxId.getFromSharedPrefs(mContext);
        try {
            return mAccountManagementInterface.isVideoCallAllowed(accountId);
        }
        catch (AccountException e) {
            return true;
        }
    }

    @Override
    public void onIncomingCall(Intent intent)
    {
        // Refreshes mWifiConnected first. On cell with cell VoIP not allowed, the call is not
        // passed on to the call manager.
        checkForConnectivityChange();
        if (mStore.isCellVoipAllowed() || mWifiConnected) {
            mCallManager.onIncomingCall(intent);
        }
    }

    /**
     * Get the local IP addresses.
     * 
     */
    private HashSet<String> getLocalIpAddresses()
    {
        HashSet<String> ipAddresses = new HashSet<String>();
        try {
            NetworkInterface intf;
            InetAddress inetAddress;
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements();) {
                intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr != null && enumIpAddr.hasMoreElements();) {
                    inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress() && !inetAddress.isAnyLocalAddress()) {
                        ipAddresses.add(inetAddress.getHostAddress());
                    }
                }
            }
        } catch (NullPointerException |SocketException ex) {
            sLog.exception("failed to get local IP address", ex);
        }

        return ipAddresses;
    }

    /**
     * Check if connectivity has changed in such a way that we should
     * re-register.
     * 
     * Also updates mConnected and mWifiConnected.
     * 
     * @return ConnectivityChangeType of change
     */
    private ConnectivityChangeType checkForConnectivityChange()
    {
        String currentBssid = null;
        // The order of checks below is: no network before, lost network, type, subtype or state
        // change, access point change, then address change; the first that applies decides the
        // change type.
        NetworkInfo currentNetworkInfo = network.getActiveNetworkInfo();

        if (currentNetworkInfo != null) {
            // Coming back from no network cancels the lost-connection events recorded on calls.
            if (mLastNetworkInfo == null) {
                sLog.i("Got network connection back");

                // Cancel messages about being disconnected from the network now
                // that we're back
                cancelAllCallsEvent(CallEvent.LOST_3G_CONNECTION);
                cancelAllCallsEvent(CallEvent.LOST_WIFI_CONNECTION);
            }

            sLog.i(NativeTelephonyUtils.getActiveNetworkLogString(mContext));

            // A BSSID is read only on wifi; it stays null on other network types.
            if (currentNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiInfo wifiinfo = Network.getInstance(mContext).getWifiConnectionInfo();
                if (wifiinfo != null) {
                    currentBssid = wifiinfo.getBSSID();
                }
            }
        }

        ConnectivityChangeType connectivityChange = ConnectivityChangeType.NO_CONNECTIVITY_CHANGE;

        HashSet<String> currentIpAddresses = getLocalIpAddresses();

        if (mLastNetworkInfo == null) {
            sLog.i("Had no network - now have ", currentNetworkInfo);
            if (currentNetworkInfo != null) {
                connectivityChange = ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_NETWORK;
            }
        } else if (currentNetworkInfo == null) {
            sLog.i("Had a network, now no active network");
            connectivityChange = ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_NETWORK;

            // Record that we lost the network
            if (mLastNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                sLog.i("Lost wifi connection");
                markAllCallsEventHit(CallEvent.LOST_WIFI_CONNECTION, "Call network dropped");

            } else if (mLastNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                sLog.i("Lost cellular data connection");
                markAllCallsEventHit(CallEvent.LOST_3G_CONNECTION, "Call network dropped");
            } else {
                sLog.w("Using unexpected network type");
            }
        } else if ((mLastNetworkInfo.getType() != currentNetworkInfo.getType())
            || (mLastNetworkInfo.getSubtype() != currentNetworkInfo.getSubtype())
            || (mLastNetworkInfo.getState() != currentNetworkInfo.getState())) {
            sLog.i("Type or state has changed ", mLastNetworkInfo, " -> ", currentNetworkInfo);
            connectivityChange = ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_NETWORK;
            // Call events are recorded only when the type differs from the last connected network,
            // so a cell subtype change alone yields a network change with no call event.
            if (mLastConnectedNetworkInfo != null
                && mLastConnectedNetworkInfo.getType() != currentNetworkInfo.getType()) {

                // If we moved from wifi to cell but cell calls aren't allowed,
                // then treat this as a lost wifi connection, not a move
                if (mLastNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI
                    && currentNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE
                    && !mStore.isCellVoipAllowed()) {
                    sLog.i("Moved from wifi to cell, but cell calls are not allowed");
                    markAllCallsEventHit(CallEvent.LOST_WIFI_CONNECTION, "Call network changed");
                } else {
                    sLog.i("Moved between different network types (probably wifi and cell)");
                    // Record that the user moved networks
                    markAllCallsEventHit(CallEvent.MOVED_NETWORKS, "Call network changed");
                }
            }
        } else {
            // A BSSID-only change needs both the old and the new BSSID to be known.
            if ((currentBssid != null) && (mLastBSSID != null) && (!mLastBSSID.equals(currentBssid))) {
               sLog.i("We've seen more than one BSSID on this call so the phone ", 
                   "has moved between wifi access points from ", mLastBSSID, " to ", currentBssid);
               connectivityChange = ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_BSSID_ONLY;
               markAllCallsEventHit(CallEvent.CHANGED_WIFI_ACCESS_POINT, 
                               "Call WiFi changed AP");
               
            } else {

                sLog.i("all same, address is ", mLocalIpAddress,
                       " and addresses ", mLastLocalIpAddresses, " -> ", currentIpAddresses);
                if (mLocalIpAddress != null) {
                    if (!currentIpAddresses.contains(mLocalIpAddress)) {
                        connectivityChange = ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_NETWORK;
                    }
                } else if (!mLastLocalIpAddresses.equals(currentIpAddresses)) {
                    connectivityChange = ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_NETWORK;
                }
            }
        }

        // The last-seen state is updated only after the decision, so each call compares against
        // the previous call.
        mLastLocalIpAddresses = currentIpAddresses;
        mLastNetworkInfo = currentNetworkInfo;
        if (currentNetworkInfo != null) {
            mLastConnectedNetworkInfo = currentNetworkInfo;
        }
        if (currentBssid != null) {
            mLastBSSID = currentBssid;
        }

        mConnected = (currentNetworkInfo != null) && currentNetworkInfo.isConnected();
        mWifiConnected = mConnected && (currentNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI);

        // With cell VoIP not allowed, being on cell counts as not connected.
        if (mConnected && !mStore.isCellVoipAllowed()) {
            sLog.i("Cell Voip not allowed - using cell ", !mWifiConnected);
            mConnected = mWifiConnected;
        }

        // A flip in the connected flag counts as a network change even when nothing else differs,
        // for example when cell VoIP is turned off while on cell.
        if (mLastConnected != mConnected) {
            connectivityChange = ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_NETWORK;
        }
        mLastConnected = mConnected;

        sLog.i("Connectivity change ", connectivityChange);

        // Only changes reach the analytics helper, which also replaces its stored snapshot.
        if (connectivityChange.isChange()) {
            makeConnectivityChangedAnalytic();
        }

        return connectivityChange;
    }

    private AnalyticsParams mPrevNetworkAnalyticParams;

    private void makeConnectivityChangedAnalytic() {
        AnalyticsParams params;

        AnalyticsParams newNetworkParams = getNetworkParamsOrNull();
        // The analytic is logged only during an active call, but the snapshot below is updated on
        // every change so the next "old" value is the previous network. mCallManager must not be
        // null here.
        if (mCallManager.isActiveCall()) {
            params = new AnalyticsParams().add("cid",
                    AnalyticsUtils.getLatestSipCallId(mContext));
            if (newNetworkParams != null) {
                params.add("new", newNetworkParams);
            }
            if (mPrevNetworkAnalyticParams != null) {
                params.add("old", mPrevNetworkAnalyticParams);
            }
            AnalyticsUtils.maybeAddGeoParams(mContext, params);
            AnalyticsAgent.logServiceEvent("SYS Network changed", params);
        }
        mPrevNetworkAnalyticParams = newNetworkParams;
    }

    private AnalyticsParams getNetworkParamsOrNull() {
        NetworkInfo info = network.getActiveNetworkInfo();
        // Null when there is no active network, so callers omit the "new" or "old" entry.
        return (info == null) ? null : AnalyticsUtils.getNetworkParams(mContext, info);
    }

    @Override
    public void onConnectivityChange(Intent intent)
    {
        // Broadcast entry point; it acts only when the check reports a change.
        sLog.i("onConnectivityChange ", intent);
        ConnectivityChangeType changeType;
        if ((changeType = checkForConnectivityChange()).isChange()) {
            onConnectivityChange(changeType);
        } else {
            sLog.d("no change");
        }
    }

    /**
     * This function is only called on Marshmallow and up.
     */
    @TargetApi(23)
    public void onDeviceIdleChanged() {
        // Re-registration is requested through AccessionService with the REGISTER action rather
        // than by calling register directly here.
        PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        boolean deviceIdleMode =  powerManager.isDeviceIdleMode();
        sLog.i(deviceIdleMode ? "Entering" : "Exiting"," device idle mode");

        // On leaving device idle mode, ask the AccessionService to re-register.
        if (!deviceIdleMode) {
            Intent intent = new Intent(mContext, AccessionService.class);
            intent.setAction("com.cysadex.cp.Gamma.call.action.REGISTER");
            mContext.startService(intent);
        }
    }

    /**
     * This function is only called on Lollipop (API 21 and 22).
     */
    @TargetApi(21)
    public void onPowerSaveModeChanged() {
        // Only logs the mode and the battery level; registration is not affected.
        PowerManager powerManager = (PowerManager)mContext.getSystemService(Context.POWER_SERVICE);
        boolean powerSaveMode = powerManager.isPowerSaveMode();
        sLog.i(powerSaveMode ? "Entering" : "Exiting"," power save mode");
        BatteryReporter.logBatteryLevel(mContext);
    }

    /**
     * Handle a connectivity state change
     * 
     * If connected, refresh the PPS data when it is stale and re-REGISTER;
     * otherwise stop registering.
     * 
     * @param connectivityChange the type of change; anything other than a
     *                           BSSID-only change also resets the registration
     */
    private void onConnectivityChange(ConnectivityChangeType connectivityChange)
    {
        sLog.i("process connectivity change");

        // The failure count and NAT state are reset on every change, even when registration is not
        // wanted.
        mRegistrationTimer.resetFailureCount();
        mNatTracker.clear();
        
        if (mStore.shouldRegister()) {
            sLog.i("User wants us to register");
            mRegistrationReporter.connectivityChange();
            mRegistrationTimer.cancelScheduled();

            // The hang-up timer is only managed when cell VoIP is not allowed. It reads wifi state
            // from Network rather than mWifiConnected.
            if (!SipStore.getInstance(mContext).isCellVoipAllowed()) {
                manageHangUpTask(Network.getInstance(mContext).isWifiConnected());
            }

            if (mConnected) {
                // PPS data older than the stale period is fetched again, and the register below
                // goes ahead without waiting for it.
                if ((System.currentTimeMillis() - mStore.getLastPPSUpdateTime()) > ppsStalePeriodInMs) {
                    sLog.i("Long time since PPS update - get now");
                    getPPSConfig(null);
                }

                sLog.i("isConnected -> register" + ((connectivityChange != ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_BSSID_ONLY)? " and reset":""));
                setRegistrationState(RegistrationState.ACTIVATING);

                sLog.i("Indicate that we should patch calls after re-register");
                mPatchCallsAfterConnectivityChange = true;

                // A network change resets the transport with true; a BSSID-only change registers
                // without a reset.
                int status = getPJSUA().register(connectivityChange != ConnectivityChangeType.CONNECTIVITY_CHANGE_OF_BSSID_ONLY);
                mRegistrationReporter.registerReturnStatus(status);
            } else {
                sLog.i("not Connected -> unregister");
                // In case we don't get an update, set state to be failed here
                // and PJSIP will update us with any change
                setRegistrationState(RegistrationState.FAILED);

                // Not connected: PJSIP stops registering, and the FAILED state set just before is
                // kept until PJSIP reports otherwise.
                int status = getPJSUA().stopRegistering();
                mRegistrationReporter.stopRegisteringReturnStatus(status);
            }
        }
    }

    /**
     * Maybe cancel or maybe schedule a hang up task, which removes all active calls.
     * If the task is already scheduled, do nothing.
     */
    private synchronized void manageHangUpTask(boolean wifiConnected)
    {
        // Synchronized with the task body's cleanup. Example: wifi lost at t=0 schedules a drop at
        // 5000 ms; wifi back at 3000 ms cancels it; a second loss at 4000 ms while a task is still
        // pending does not reschedule.
        sLog.d("Running manageHangUpTask.  Wi-Fi connected? " + wifiConnected);
        if (wifiConnected) {
            if (mHangUpTask != null) {
                sLog.i("Wi-Fi recovered - cancelling hang-up task");
                mHangUpTask.cancel();
                mHangUpTask = null;
            }
        } else {
            if (mHangUpTask == null) {
                mHangUpTask = new TimerTask() {
                    
                    @Override
                    public void run()
                    {
                        // Runs on the timer thread, not on mHandler.
                        if (mCallManager != null) {
                            sLog.i("Running hang-up task - about to drop all active calls");
                            mCallManager.dropActiveCalls();
                        } else {
                            sLog.i("Running hang-up task - call manager is null so there are no calls to hang up.");
                        }
                        synchronized (PJSipManager.this) {
                            // Cleared only if the field still holds this task, so a newer task is
                            // not lost.
                            if (mHangUpTask == this) {
                                mHangUpTask = null;
                            }
                        }
                    }
                };
                
                sLog.i("Scheduling task to hang up all calls in " + HANGUP_DELAY + " ms");
                mHangUpTimer.schedule(mHangUpTask, HANGUP_DELAY);
            }
        }
    }

    @Override
    public void markHasAudio(int callId, boolean hasAudio)
    {
        // An unknown call id is logged and ignored.
        TrackedCall call = mCallManager.getCall(callId);
        if (call != null) {
            call.markHasAudio(hasAudio);
        } else {
            sLog.i("Cannot find call ", callId, " to mark as having ",
                    hasAudio ? "" : "no ", "audio so ignore");
        }
    }

    /*
     * Call manager functions
     */

    @Override
    public void cancelAllCallsEvent(CallEvent event)
    {
        // The call-event methods below forward to mCallManager without a null check, so they must
        // not be called after onDestroy.
        mCallManager.cancelAllCallsEvent(event);
    }

    @Override
    public void markCallEventHit(int callId, CallEvent event)
    {
        mCallManager.markCallEventHit(callId, event);
    }

    @Override
    public void markAllCallsEventHit(CallEvent event, String cause)
    {
        mCallManager.markAllCallsEventHit(event, cause);
    }

    @Override
    public void onAccountRemoved(Intent intent)
    {
        sLog.i("onAccountRemoved ", intent);
        // The account id is the last path segment of the intent data and must parse as a long.
        // Only removal of the current mailbox clears the store and destroys this manager.
        long id = Long.parseLong(intent.getData().getLastPathSegment());
        if (id == MailboxId.getFromSharedPrefs(mContext)) {
            // The current account has been removed, so clear all of its SIP
            // state and destroy the SIP manager.
            sLog.i("Remove current account");
            mStore.clear();
            mContext.destroySipManager();
        }
    }

    private synchronized void setRegistrationState(RegistrationState regState)
    {
        // The state is set and broadcast even when unchanged, so listeners can see repeats.
        // Listeners are called on the caller's thread while this object's monitor is held.
        sLog.i("Set registration state to " + regState);
        mRegistrationState = regState;
        mContext.getSipStatusNotify().registerNotify(regState);
        
        for (RegistrationStateListener listener : mRegistrationStateListeners) {
            listener.onStateChange(regState);
        }
    }

    @Override
    public synchronized void registerRegListener(@NonNull RegistrationStateListener listener)
    {
        // A duplicate listener is not added twice, but it still receives the current state
        // immediately.
        if (!mRegistrationStateListeners.contains(listener)) {
            mRegistrationStateListeners.add(listener);
        }
        listener.onStateChange(mRegistrationState);
    }

    @Override public synchronized void unregisterRegListener(@NonNull RegistrationStateListener listener)
    {
        mRegistrationStateListeners.remove(listener);
    }

    @Override
    public void onReturnToCall(Intent intent)
    {
        sLog.i("onReturnToCall");
        // The return-to-call id is a long extra and defaults to -1.
        mCallManager.updateCurrentCall(
            intent.getLongExtra("com.cysadex.cp.Gamma.pjsipRETURN_TO_CALL", -1),
            true, false, true);
    }

    @Override
    public void onAnswerCall(Intent intent)
    {
        // Reads its own extra key rather than the PJSIP call-id extra used elsewhere.
        int callId = intent.getIntExtra("EXTRA_ANSWER_CALL_ID", -1);

        TrackedCall call = mCallManager.getCall(callId);
        // A confirmed call goes through onReturnToCall with the same intent, which reads the
        // return-to-call extra from it; any other call, including an unknown id, is switched to.
        if (call != null && call.getCallState() == Constants.CALL_STATE_CONFIRMED) {
            // For a call in CALL_STATE_CONFIRMED, use the return to call action to make
            // the state changes.
            onReturnToCall(intent);
        } else {
            mCallManager.switchToCall(callId, false, true);
        }
    }

    @Override
    public void onMergeCalls(Intent intent)
    {
        sLog.i("onMergeCalls");
        // The current and held call ids default to -1 when the extras are missing.
        mCallManager.mergeCalls(
            intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", -1),
            intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.HELD_CALL_ID", -1));
    }

    @Override
    public void onBackgroundCall(Intent intent)
    {
        sLog.i("onBackgroundCall");
        // The transfer flag defaults to false.
        mCallManager.backgroundCall(intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", -1),
            intent.getBooleanExtra("com.cysadex.cp.Gamma.call.CALL_TRANSFER", false));
    }

    @Override
    public void onForegroundCall(Intent intent)
    {
        sLog.i("onForegroundCall");
        // Same arguments as onResolveCalls except that the second flag is true here.
        mCallManager.updateCurrentCall(
            intent.getLongExtra("com.cysadex.cp.Gamma.pjsipRETURN_TO_CALL", -1),
            true,
            intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", -1),
            intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.HELD_CALL_ID", -1),
            intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.MERGED_CALL_ID", -1),
            false,
            false);
    }

    @Override
    public void onHangup(Intent intent)
    {
        sLog.i("onHangup");
        // A missing call id reaches the call manager as -1.
        mCallManager.hangup(
            intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", -1));
    }

    @Override
    public void onHangupAllCalls()
    {
        sLog.i("onHangupAllCalls");
        mCallManager.hangupAllCalls();
    }

    @Override
    public void onAttendedCallTransfer(Intent intent)
    {
        sLog.i("onAttendedCallTransfer");
        mCallManager.attendedCallTransfer(
            intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", -1),
            intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.HELD_CALL_ID", -1));
    }

    @Override
    public void onCallHold(Intent intent)
    {
        sLog.i("onCallHold");
        mCallManager.setCallHold(
            intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", -1),
            intent.getBooleanExtra("com.cysadex.cp.Gamma.pjsip.CALL_HOLD", false));
    }
    
    @Override
    public void onMute(Intent intent)
    {
        sLog.i("onMute");
        // Mute defaults to true when the extra is missing.
        mCallManager.setMute(
            intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", -1),
            intent.getBooleanExtra("com.cysadex.cp.Gamma.pjsip.MUTE", true));
    }

    @Override
    public void onUserPresent()
    {
        sLog.i("onUserPresent reg-state ", mRegistrationState);
        // Only check for registration failure - other non-active states are
        // in process of dealing with registration.
        if (mRegistrationState == RegistrationState.FAILED) {
            registerIfReady();
        }
    }

    @Override
    public void onUserNotPresent()
    {
        sLog.i("onUserNotPresent reg-state ", mRegistrationState);
    }

    @Override
    public void onSwitchToCall(Intent intent)
    {
        int callId = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", -1);
        boolean dropOthers =
            intent.getBooleanExtra("com.cysadex.cp.Gamma.call.DROP_OTHERS", false);

        // An unknown call counts as answered, so the last argument is false.
        TrackedCall call = mCallManager.getCall(callId);
        boolean trackedCallUnanswered = ((call != null) && (call.isUnanswered()));    

        mCallManager.switchToCall(callId, dropOthers, trackedCallUnanswered);
    }

    @Override 
    public void onReject(Intent intent)
    {
        int callId = intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", -1);
        mCallManager.reject(callId);
    }    
    
    @Override
    public void onResolveCalls(Intent intent)
    {
        sLog.i("onResolveCalls");
        // Same arguments as onForegroundCall except that the second flag is false.
        mCallManager.updateCurrentCall(
            intent.getLongExtra("com.cysadex.cp.Gamma.pjsipRETURN_TO_CALL", -1),
            false,
            intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.CALL_ID", -1),
            intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.HELD_CALL_ID", -1),
            intent.getIntExtra("com.cysadex.cp.Gamma.pjsip.MERGED_CALL_ID", -1),
            false,
            false);
    }

    @Override
    public void onMediaButton(Intent intent)
    {
        // The key event is passed on even when the extra is missing.
        KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        
        sLog.user("onMediaButton ", keyEvent);
        
        mCallManager.onMediaButton(keyEvent);
    }

    @Override public void onContinuePostDial(Intent intent) {
        // The intent is handed over unchanged.
        mCallManager.onContinuePostDial(intent);
    }

    /*
     * PJSUA overrides and utils
     */
    @Override
    public void configure()
    {
        getPJSUA().configure();
    }

    private void configurePJSIP() {
        // Pushes stored PPS data and the meta QR setting into PJSUA; onCreate and onPPSDataApplied
        // call this before configure().
        getPJSUA().setPPSData(mStore.getPPSData());
        getPJSUA().setMetaQRSettings(mStore.isMetaQREnabled(), 0, 0, false);
    }

    @Override
    protected boolean isActiveCall() {
        // Null-safe, so it can be called before onCreate or after onDestroy.
        return mCallManager != null && mCallManager.isActiveCall();
    }

    @Override
    protected void onPPSDataApplied() {
        // Ignored before onCreate and after onDestroy, when there is no call manager.
        if (mCallManager == null) {
            return;
        }

        // An active registration is dropped first so that the next register uses the new data.
        if (mRegistrationState == RegistrationState.ACTIVE) {
            // Drop the current registration
            getPJSUA().unregister();
            mRegistrationTimer.cancelScheduled();
        }

        setRegistrationState(RegistrationState.ACTIVATING);

        // PJSIP config
        configurePJSIP();
        getPJSUA().configure();

        // Ask the AccessionService to register.
        Intent intent = new Intent(mContext, AccessionService.class);
        intent.setAction("com.cysadex.cp.Gamma.call.action.REGISTER");
        mContext.startService(intent);

        // Refreshes the connectivity fields; the result is ignored because a register has just
        // been requested.
        checkForConnectivityChange();
    }

    private PJSUA getPJSUA()
    {
        // Fetched from the context once and cached for the life of this manager.
        if (mPjsua == null) {
            mPjsua = mContext.getPJSUA();
            sLog.i("Got PJSUA instance");
        }

        return mPjsua;
    }

    /**
     * BroadcastReceiver for outgoing calls started by the phone app. Unless the
     * number must go over the native dialler, the call is intercepted and made
     * over VoIP when VoWiFi is enabled, we are registered and WiFi is connected.
     */
    private class OutgoingCallReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Use the broadcast's result data if there is any, otherwise the
            // number from EXTRA_PHONE_NUMBER.
            String formatted = getResultData();
            String number;
            if (formatted == null) {
                number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                sLog.i("Native request to call (unformatted) ", number);
            } else {
                number = formatted;
                sLog.i("Native request to call ", number);
            }

            // Numbers that must use the native dialler are never intercepted.
            if (!CallHelper.isNativeOnlyNumber(context, number)) {
                boolean voWifiEnabled = VoWiFiHelper.isVoWiFiEnabled(context);
                boolean regStateActive = (RegistrationState.ACTIVE == mRegistrationState);
                boolean wifiConnected = Network.getInstance(context).isWifiConnected();
                sLog.i("Is VoWiFi enabled? ", voWifiEnabled, ", registration state = ",
                        mRegistrationState, ", connected to WiFi? ", wifiConnected);
                // Interception needs VoWiFi enabled, an ACTIVE registration and a wifi connection;
                // otherwise the native call goes ahead.
                if (voWifiEnabled && regStateActive && wifiConnected) {
                    sLog.i("Intercepting call to ", number);
                    // Clearing the result data cancels the native call; the number is then dialled
                    // over VoIP in a new, cleared task.
                    setResultData(null);
                    long mailboxId = MailboxId.getFromSharedPrefs(context);
                    CallHelper callHelper = new CallHelper(context, mailboxId);
                    callHelper.startCall(number, number, "Native Dialer", false,
                            OutgoingType.VOIP, Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
            } else {
                sLog.i("Not intercepting an emergency call to ", number);
            }
        }
    }

    /**
     * Result of checkForConnectivityChange; onConnectivityChange resets the transport only for
     * CONNECTIVITY_CHANGE_OF_NETWORK.
     */
    private enum ConnectivityChangeType
    {
        NO_CONNECTIVITY_CHANGE,

        /** The BSSID (i.e. the wifi access point) has changed */
        CONNECTIVITY_CHANGE_OF_BSSID_ONLY,

        /** The network, connection state or local IP address has changed */
        CONNECTIVITY_CHANGE_OF_NETWORK;

        public boolean isChange() {
            // Both change kinds count as a change.
            return this != NO_CONNECTIVITY_CHANGE;
        }
    }
}
