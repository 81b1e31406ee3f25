/*
 * Service-scoped engine context that wraps the AccessionService, builds the shared database
 * adapter, caches, mailbox manager, notification controller and worker executor once in the
 * constructor, and starts four handler threads whose loopers callers post work to. Some
 * collaborators are created lazily on first request and then reused (IM processor, SIP store,
 * status notifier, registration reporter, one RTP logger per type, notification checker). Others
 * are built fresh on every call (notification trackers, work request managers, HTTP layers,
 * timers). SIP registration listeners live in a set that outlives any one SIP manager, so they can
 * be re-attached when a manager is recreated. onDestroy tears everything down in a fixed order
 * that ends with the meeting thread.
 */
package com.cysadex.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.cysadex.call.AudioRouteManager;
import com.cysadex.call.BluetoothManager;
import com.cysadex.call.CallManager;
import com.cysadex.call.CallManagerInterface;
import com.cysadex.call.CallQualityInterface;
import com.cysadex.call.CallQualityInterfaceImpl;
import com.cysadex.call.CaptivePortalCheck;
import com.cysadex.call.HttpLayer;
import com.cysadex.call.NatTracker;
import com.cysadex.call.NativeVoiceSipManager;
import com.cysadex.call.PJSipManager;
import com.cysadex.call.RegistrationReporter;
import com.cysadex.call.RegistrationStateListener;
import com.cysadex.call.RegistrationTimer;
import com.cysadex.call.SipManager;
import com.cysadex.call.SipRegistrationInterface;
import com.cysadex.call.SipStatusNotify;
import com.cysadex.call.SipStore;
import com.cysadex.calllog.CallListInterface;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.common.Utils;
import com.cysadex.common.io.GzipHttpClientFactory;
import com.cysadex.common.io.LayeredNotingDelegatedSocketFactory;
import com.cysadex.common.io.StandardNotingDelegatedSocketFactory;
import com.cysadex.contacts.ContactMonitor;
import com.cysadex.contacts.ContactsInterface;
import com.cysadex.engine.notifications.AbstractNotificationTracker;
import com.cysadex.engine.notifications.MissedNotificationTracker;
import com.cysadex.engine.notifications.NewNotificationTracker;
import com.cysadex.engine.notifications.NotificationController;
import com.cysadex.engine.notifications.OngoingNotificationTracker;
import com.cysadex.im.IMProcessor;
import com.cysadex.im.IMSystem;
import com.cysadex.im.IMSystemHolder;
import com.cysadex.im.XmppImProcessor;
import com.cysadex.log.Logger;
import com.cysadex.meeting.AccessionMeetingProcessor;
import com.cysadex.meeting.AccessionMeetingSdk;
import com.cysadex.nativevoice.InCallRepository;
import com.cysadex.network.Network;
import com.cysadex.pjsip.PJSUA;
import com.cysadex.pjsip.RTPLogger;
import com.cysadex.rating.NotificationChecker;
import com.cysadex.vm.cache.CacheUtils;
import com.cysadex.vm.cache.Caches;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import us.zoom.sdk.MeetingService;

public class EngineContext extends EngineContextInterface {
	private static final Logger sLog = new Logger(EngineContext.class);
	private static final String TEST_KEYSTORE_FILE = "test.keystore";
	/**
	 * Because the LinkedBlockingQueue below is unbounded, ThreadPoolExecutor never refuses a task
	 * here. With zero core threads it starts one worker when none exists and queues everything
	 * else, so the maximum of two is reached only if the queue refuses an offer. An idle worker
	 * exits after 60 seconds.
	 */
	protected static final int CORE_EXECUTOR_THREADS = 0;
	protected static final int MAXIMUM_EXECUTOR_THREADS = 2;
	protected static final int EXECUTOR_THREAD_TIMEOUT = 60;	// Seconds.

	/**
	 * Each thread is started in the constructor and quit in onDestroy. After quit, getLooper on a
	 * thread that is no longer alive returns null.
	 */
	private final HandlerThread mImHandlerThread = new HandlerThread("ImHandlerThread");
	private final HandlerThread mMeetingHandlerThread = new HandlerThread("MeetingHandlerThread");
	private final HandlerThread mOverlayHandlerThread = new HandlerThread("OverlayHandlerThread");
	private final HandlerThread mSipHandlerThread = new HandlerThread("SipHandlerThread");
	/**
	 * Stays null until the meeting SDK reports success and supplies a MeetingService, and is
	 * cleared again on a later failure report.
	 */
	private AccessionMeetingProcessor mMeetingProcessor;
	private BroadcastReceiver mMeetingSdkInitialiseReceiver;
	private IMProcessor mIMProcessor;
	private final AccessionService mService;
	private final GzipHttpClientFactory mHttpClientFactory;
	private final MailboxDBAdapter mDb;
	private final CacheUtils mCacheUtils;
	private final MailboxManager mMailboxManager;
	private final AccountManagementInterface mAccountManagementInterface;
	private final NotificationController mNotifications;
	ContactMonitor mContactMonitor;
	private SipManager mSipManager;
	private final ExecutorService mExecutor;
	private final Caches mCaches;
	private NotificationChecker mNotificationChecker;
	private SipStore mSipStore;
	private SipStatusNotify mSipStatusNotify;
	private RegistrationReporter mRegistrationReporter;
	/**
	 * Listeners are kept here independently of mSipManager so that createSipManager can replay
	 * them onto a new manager. A CopyOnWriteArraySet lets those loops iterate while other threads
	 * add or remove listeners, and it stores a repeated listener only once.
	 */
	private final Set<RegistrationStateListener> mSipRegistrationListeners = new CopyOnWriteArraySet<>();
	private final SipRegistrationInterface mSipRegistrationInterface =
			new SipRegistrationInterface()
			{
				@Override
				public void registerRegListener(@NonNull RegistrationStateListener listener) {
					// With no manager yet, the listener is only stored; createSipManager attaches
					// it later, but only when it builds a PJSipManager.
					if (mSipManager != null) {
						mSipManager.registerRegListener(listener);
					}

					mSipRegistrationListeners.add(listener);
				}

				@Override
				public void unregisterRegListener(@NonNull RegistrationStateListener listener) {
					// Removed from the set first so a concurrent createSipManager cannot replay it
					// after it has been detached.
					mSipRegistrationListeners.remove(listener);
					if (mSipManager != null) {
						mSipManager.unregisterRegListener(listener);
					}
				}

			};
	/**
	 * These field initialisers run after super(service) but before the constructor body. At that
	 * point getDb(), getCaches(), getMailboxManager() and the other constructor-set fields still
	 * return null.
	 */
	private final ContactsInterface mContactsInterface = new ContactsInterfaceImpl(this);
	private final MessageListInterface mMessageListInterface = new MessageListInterfaceImpl(this);
	private final CallQualityInterface mCallQualityInterface = new CallQualityInterfaceImpl(this);
	private final CallListInterface mCallListInterface = new NativeCallListInterfaceImpl(this);
	/**
	 * Guarded by synchronising on the map itself, both in getRTPLogger and in onDestroy.
	 */
	private final Map<RTPLogger.Type, RTPLogger> mRTPLoggers = new HashMap<>();

	EngineContext(AccessionService service) {
		super(service);

		// Order matters: Caches needs mDb, mCacheUtils and mExecutor, and the account interface
		// needs mMailboxManager and mDb, so those are built first. The threads start before
		// createAccessionMeetingProcessor so their loopers exist if a processor is built
		// immediately.
		mService = service;
		mHttpClientFactory = new GzipHttpClientFactory();
		mDb = new MailboxDBAdapter(this);
		mCacheUtils = new CacheUtils(this);
		mMailboxManager = new MailboxManager();
		mAccountManagementInterface = new AccountManagementInterfaceImpl(this, mMailboxManager, mDb);
		mNotifications = new NotificationController();
		mExecutor = new ThreadPoolExecutor(CORE_EXECUTOR_THREADS,
										   MAXIMUM_EXECUTOR_THREADS,
										   EXECUTOR_THREAD_TIMEOUT,
										   TimeUnit.SECONDS,
										   new LinkedBlockingQueue<Runnable>());
		mCaches = new Caches(this, mDb, mCacheUtils, mExecutor);
		mImHandlerThread.start();
		mMeetingHandlerThread.start();
		mSipHandlerThread.start();
		mOverlayHandlerThread.start();

		createAccessionMeetingProcessor();
	}

	@Override
	public AccessionService getService() { return mService; }

	@Override
	public Looper getImLooper() {
		// HandlerThread.getLooper blocks until the started thread has prepared its looper.
		return mImHandlerThread.getLooper();
	}

	@Override
	public Looper getMeetingLooper() { return mMeetingHandlerThread.getLooper(); }

	@Override
	public Looper getSipLooper() {
		return mSipHandlerThread.getLooper();
	}

	@Override
	public Looper getOverlayLooper() {
		return mOverlayHandlerThread.getLooper();
	}

	/**
	 * HttpClientFactory Methods
	 */
	HttpClient createHttpClient() {
		// The factory's client is tuned in place: connection and socket timeouts, then the http
		// and https schemes on its own connection manager's registry, which replaces any existing
		// entries for those names. The retry-handler cast below requires the factory to return a
		// DefaultHttpClient; anything else throws ClassCastException.
		HttpClient client = mHttpClientFactory.createHttpClient();
		HttpParams params = client.getParams();

		// Add timeouts:
		// 30s timeout waiting for http connection.
		HttpConnectionParams.setConnectionTimeout(params, CommPortalSession.CONNECTION_TIMEOUT);
		// 30s socket activity timeout.
		HttpConnectionParams.setSoTimeout(params, CommPortalSession.SOCKET_TIMEOUT);

		// Register the http and https schemes.
		SocketFactory noProxyingSocketFactory = new PlainSocketFactory();
		// Both socket factories are wrapped in their delegating decorators before registration, so
		// every connection on either scheme passes through them.
		noProxyingSocketFactory = new StandardNotingDelegatedSocketFactory(noProxyingSocketFactory);
		LayeredSocketFactory sslSocketFactory = buildSSLSocketFactory();
		sslSocketFactory = new LayeredNotingDelegatedSocketFactory(sslSocketFactory);
		SchemeRegistry reg = client.getConnectionManager().getSchemeRegistry();
		reg.register(new Scheme("http", noProxyingSocketFactory, 80));
		reg.register(new Scheme("https", sslSocketFactory, 443));
		// Do not retry on failure.
		((DefaultHttpClient)client).setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));

		return client;
	}

	private LayeredSocketFactory buildSSLSocketFactory() {
		sLog.i("Using the default SSL Socket factory");
		// Returns Apache's shared default SSL factory.
		return SSLSocketFactory.getSocketFactory();
	}

	@Override
	public long currentTimeMillis() { return System.currentTimeMillis(); }

	@Override
	public MailboxManager getMailboxManager() {
		return mMailboxManager;
	}

	@Override
	public MailboxDBAdapter getDb() {
		return mDb;
	}

	@Override
	public void createNotifications() {
		mNotifications.onCreate(this);
	}

	@Override
	public NotificationController getNotificationController() { return mNotifications; }

	@Override
	public Caches getCaches() { return mCaches; }

	@Override
	public AbstractNotificationTracker getNewNotificationTracker() { return new NewNotificationTracker(this); }

	@Override
	public AbstractNotificationTracker getOngoingNotificationTracker() { return new OngoingNotificationTracker(this); }

	@Override
	public AbstractNotificationTracker getMissedNotificationTracker() { return new MissedNotificationTracker(this); }

	@Override
	public Network getNetwork() { return Network.getInstance(this); }

	@Override
	public Executor getExecutorService() { return mExecutor; }

	void onDestroy() {
		// Order matters. The executor drains first, waiting up to 10 seconds for queued tasks. The
		// SIP manager is destroyed before its looper quits, because Looper.quit discards any
		// messages still queued for its handler. The meeting looper quits last, after the
		// processor's onDestroy.
		terminateExecutor();
		destroySipManager();
		mSipHandlerThread.quit();
		mNotifications.onDestroy();
		mImHandlerThread.quit();
		mOverlayHandlerThread.quit();

		// Holding the map lock keeps getRTPLogger from inserting while loggers are destroyed. A
		// later getRTPLogger call creates a fresh logger.
		synchronized (mRTPLoggers) {
			for (Map.Entry<RTPLogger.Type, RTPLogger> entry : mRTPLoggers.entrySet()) {
				entry.getValue().destroy();
			}
			mRTPLoggers.clear();
		}

		if (mMeetingSdkInitialiseReceiver != null) {
			// Clearing the field keeps a second onDestroy from unregistering twice, which Android
			// rejects with IllegalArgumentException.
			unregisterReceiver(mMeetingSdkInitialiseReceiver);
			mMeetingSdkInitialiseReceiver = null;
		}

		if (mMeetingProcessor != null) {
			mMeetingProcessor.onDestroy();
		}
		mMeetingHandlerThread.quit();
	}

	private void terminateExecutor() {
		// Start an orderly shutdown, in which previously submitted tasks are executed, but no new tasks will be accepted.
		mExecutor.shutdown();

		// If the wait times out, or the thread is interrupted (the interrupt is swallowed),
		// teardown carries on while unfinished tasks keep running on pool threads.
		try {
			// Wait 10 seconds for the executor service to terminate.
			mExecutor.awaitTermination(10, TimeUnit.SECONDS);
		}
		catch (InterruptedException e) {
			// Do nothing.
		}
	}

	/**
	 * Contact monitor methods.
	 */
	@Override
	public void createContactMonitor() {
		// Each call builds a new monitor. registerContactsContentObservers and
		// destroyContactMonitor act on the latest one and throw NullPointerException if this has
		// never run.
		mContactMonitor = new ContactMonitor();
		mContactMonitor.onCreate(this);
	}

	public void registerContactsContentObservers() {
		mContactMonitor.registerContentObservers();
	}

	@Override
	public void destroyContactMonitor() {
		mContactMonitor.onDestroy();
	}

	/**
	 * MailboxSyncThread creation
	 */
	@Override
	public WorkRequestManager getNewWorkRequestManager(Mailbox mailbox, String password) {
		return new WorkRequestManager(this, mailbox, password);
	}

	@Override
	public AccountManagerWrapper getAccountManager() {
		return new AccountManagerWrapper(this);
	}

	@Override
	public MailboxSyncThread createThread(Mailbox mailbox,
										  String mailboxPassword,
										  WorkRequestManager requestManager,
										  String demuxedUsername,
										  boolean isMailboxThread,
										  long remoteMessageId) {
		// The thread id is only known once the object exists, hence one log line before
		// construction and one after.
		sLog.v("Creating ", demuxedUsername, " MailboxSyncThread for ", mailbox);
		MailboxSyncThread thread = new MailboxSyncThread(this,
														 mailbox,
														 mailboxPassword,
														 requestManager,
														 demuxedUsername,
														 isMailboxThread,
														 remoteMessageId);
		sLog.i("Created ", demuxedUsername, " MailboxSyncThread ", thread.getId(), " for ", mailbox);
		return thread;
	}

	@Override
	public CometGeneralWorkItem createCometGeneralWorkItem(MailboxSyncThread syncThread,
														   long startTime,
														   String instanceId) {
		return new CometGeneralWorkItem(syncThread,
										this,
										startTime,
										instanceId);
	}

	@Override
	public AccessionMeetingProcessor getAccessionMeetingProcessor() {
		return mMeetingProcessor;
	}

	@Override
	public IMProcessor getIMProcessor() {
		// Built on first call from the IMSystem supplied by IMSystemHolder and reused until
		// destroyIMProcessor drops the reference. The next call then builds a new one.
		if (mIMProcessor == null) {
			sLog.i("Creating IMProcessor");

			// Get the IMSystem, which represents the connection to the remote IM server.
			IMSystem imSystem = IMSystemHolder.getIMSystem(this);
			mIMProcessor = new XmppImProcessor(this, imSystem);
		}

		return mIMProcessor;
	}

	public void destroyIMProcessor() {
		// Only the reference is dropped; nothing is shut down here.
		if (mIMProcessor != null) {
			mIMProcessor = null;
		}
	}

	private void createAccessionMeetingProcessor() {
		// Only the initialised extra drives the result; both extras default to false when absent,
		// and the permanent-failure flag is only logged.
		mMeetingSdkInitialiseReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean initialised = intent.getBooleanExtra("com.cysadex.cp.Gammasdk initialised", false);
				boolean permanentFailure = intent.getBooleanExtra("com.cysadex.cp.Gammasdk permanently failed", false);
				sLog.i("SDK initialise intent received ", initialised, ", permament failure ", permanentFailure, ", intent", intent);
				onMeetingSdkInitialiseResult(initialised);
			}
		};
		// Registering before the direct query means an initialisation finishing in between is seen
		// by at least one path. Both may report success, which is why onMeetingSdkInitialiseResult
		// keeps an existing processor.
		registerReceiver(mMeetingSdkInitialiseReceiver, new IntentFilter("com.cysadex.cp.Gamma.meeting.action.ZOOM_SDK_INIT"));

		// In case we missed the intent between the singleton being created and us registering for this intent,
		// ask the instance directly.
		onMeetingSdkInitialiseResult(AccessionMeetingSdk.getInstance().isInitialized());
	}

	/**
	 * On success with a meeting service, this stores a processor if none is kept. On failure, or if there is
	 * no service, any existing processor is destroyed and cleared, so getAccessionMeetingProcessor
	 * then returns null.
	 */
	private void onMeetingSdkInitialiseResult(boolean success) {
		if (success) {
			// Login is attempted on every success report, including the duplicate from the
			// receiver and the direct query.
			AccessionMeetingSdk.getInstance().attemptLogin(this);

			MeetingService meetingService = AccessionMeetingSdk.getInstance().getMeetingService();
			if (meetingService != null) {
				// An existing processor is kept: its onDestroy would log the SDK out again.
				if (mMeetingProcessor == null) {
					mMeetingProcessor = new AccessionMeetingProcessor(this, meetingService, mMailboxManager);
				}
				sLog.i("Created meeting processor: ", mMeetingProcessor);
			} else {
				sLog.e("No meeting service on AccessionMeetingSDK");

				if (mMeetingProcessor != null) {
					mMeetingProcessor.onDestroy();
					mMeetingProcessor = null;
				}
			}
		} else {
			sLog.w("SDK failed to initialise, not creating meeting processor");

			if (mMeetingProcessor != null) {
				mMeetingProcessor.onDestroy();
				mMeetingProcessor = null;
			}
		}
	}

	/**
	 * SIP Methods
	 */

	/**
	 * Prepare PJSIP manager
	 */
	@Override
	public SipManager createSipManager() {
		// Idempotent while a manager exists; a new one is built only after destroySipManager has
		// cleared the field.
		if (mSipManager == null) {
			// PJSIP is chosen only when native voice is disallowed and account VoIP is allowed.
			// Native voice allowed gives NativeVoiceSipManager whatever the VoIP flag says, and
			// both flags false also gives NativeVoiceSipManager.
			if (!Utils.isNativeVoiceAllowed(this) && Utils.isAccountVoipAllowed(this)) {
				sLog.i("Create PjSipManager");
				Looper sipLooper = getSipLooper();
				// A single handler on the SIP thread is shared by the CallManager and the
				// PJSipManager, so their work runs serially on that looper. onCreate must follow
				// construction before the manager is used.
				Handler handler = new Handler(sipLooper);
				CallManager callManager = new CallManager(this, handler);
				mSipManager = new PJSipManager(this);
				((PJSipManager) mSipManager).onCreate(handler, callManager);

				// Notify the new sip manager of any listeners created before
				// we made it.
				for (RegistrationStateListener listener : mSipRegistrationListeners) {
					mSipManager.registerRegListener(listener);
				}
			} else {
				sLog.i("Create NativeVoiceSipManager");
				mSipManager = new NativeVoiceSipManager(this);
			}
		}

		return mSipManager;
	}

	/**
	 * Clear up the SIP manager.
	 */
	@Override
	public void destroySipManager() {
		// Listeners are detached from the old manager but stay in mSipRegistrationListeners, so
		// the next createSipManager re-attaches them.
		if (mSipManager != null) {
			sLog.i("Destroy SipManager");
			mSipManager.onDestroy();

			// Remove any registered listeners that were not explicitly
			// unregistered before this object was destroyed.
			for (RegistrationStateListener listener : mSipRegistrationListeners) {
				mSipManager.unregisterRegListener(listener);
			}
			mSipManager = null;

		}
	}

	public SipRegistrationInterface getSipRegistrationInterface() {
		return mSipRegistrationInterface;
	}

	@Override
	public synchronized SipManager getSipManager() {
		return mSipManager;
	}

	@Override
	public synchronized SipStore getSipStore() {
		if (mSipStore == null) {
			// Fetched with the application context on first call and cached for the life of this
			// object.
			mSipStore = SipStore.getInstance(getApplicationContext());
		}
		return mSipStore;
	}

	@Override
	public ContactsInterface getContactsInterface() {
		return mContactsInterface;
	}

	@Override
	public AccountManagementInterface getAccountManagementInterface() {
		return mAccountManagementInterface;
	}

	@Override
	public MessageListInterface getMessageListInterface() {
		return mMessageListInterface;
	}

	@Override
	public CallQualityInterface getCallQualityInterface() {
		return mCallQualityInterface;
	}

	@Override
	public CallListInterface getCallListInterface() {
		return mCallListInterface;
	}

	@Override
	public HttpLayer newHttpLayer(String userpin) {
		return new HttpLayer(this, userpin);
	}

	@Override
	public synchronized CallManagerInterface getCallManager() {
		// Returns null whenever no SIP manager exists, before createSipManager or after
		// destroySipManager.
		SipManager sipManager = getSipManager();

		return sipManager == null ? null : sipManager.getCallManager();
	}

	@Override
	public synchronized AudioRouteManager getAudioRouteManager() {
		// Unlike getCallManager, this and getBluetoothManager need a live SIP manager and throw
		// NullPointerException without one.
		return getSipManager().getAudioRouteManager();
	}

	@Override
	public synchronized BluetoothManager getBluetoothManager() {
		return getAudioRouteManager().getBluetoothManager();
	}

	@Override
	public PJSUA getPJSUA() {
		// Null whenever native voice is allowed, independent of whether a PJSipManager was ever
		// built.
		if (Utils.isNativeVoiceAllowed(this)) {
			return null;
		}

		return PJSUA.getInstance(this);
	}

	@Override
	public synchronized SipStatusNotify getSipStatusNotify() {
		if (mSipStatusNotify == null) {
			mSipStatusNotify = new SipStatusNotify(this);
		}

		return mSipStatusNotify;
	}

	@Override
	public synchronized RegistrationReporter getRegistrationReporter() {
		if (mRegistrationReporter == null) {
			mRegistrationReporter = new RegistrationReporter(this);
		}
		return mRegistrationReporter;
	}

	@Override
	public RegistrationTimer newRegistrationTimer() { return new RegistrationTimer(this); }

	@Override
	public CaptivePortalCheck newCaptivePortalCheck() { return new CaptivePortalCheck(); }

	@Override
	public NatTracker newNatTracker() { return new NatTracker(this); }

	@Override
	public ToastDisplayer newToastDisplayer() { return new ToastDisplayer(this); }

	@Override
	public RTPLogger getRTPLogger(RTPLogger.Type type) {
		// One logger per type, created on first request and reused until onDestroy destroys and
		// clears them all.
		synchronized (mRTPLoggers) {
			RTPLogger logger = mRTPLoggers.get(type);
			if (logger == null) {
				logger = new RTPLogger(this, type);
				mRTPLoggers.put(type, logger);
			}
			return logger;
		}
	}

	@Override
	public NotificationChecker getNotificationChecker() {
		// Built on first call and reused after that.
		if (mNotificationChecker == null) {
			mNotificationChecker = new NotificationChecker(this);
		}

		return mNotificationChecker;
	}

	@Override
	public InCallRepository getInCallRepository() {
		return InCallRepository.getInCallRepository();
	}
}
