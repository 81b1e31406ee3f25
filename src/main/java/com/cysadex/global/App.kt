/*
 * Bootstraps process-wide services when the app process starts. onCreate starts Koin first,
 * because later steps resolve objects from it through get(); it then registers lifecycle and
 * analytics hooks, starts a shared background HandlerThread, may start SIP registration and IM,
 * binds to AccessionService and enables broadcast receivers. The static engine interfaces in the
 * companion object stay null until that binding connects and go back to null when it disconnects,
 * so callers must null-check them. onTerminate releases the badger, the handler thread and Koin.
 */
package com.cysadex.global

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.HandlerThread
import android.os.IBinder
import androidx.core.content.ContextCompat
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import androidx.multidex.MultiDexApplication
import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.call.EmergencyCallUtils
import com.cysadex.call.RingToneInstaller
import com.cysadex.call.SipStore
import com.cysadex.common.BrandingUtils
import com.cysadex.common.ErrorReport
import com.cysadex.common.ForegroundTracker
import com.cysadex.common.Utils
import com.cysadex.common.frontend.LoggedInHelper
import com.cysadex.engine.AccessionService
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.engine.EngineContextInterface
import com.cysadex.engine.LocalBinderInterface
import com.cysadex.engine.MessageListInterface
import com.cysadex.engine.SessionInterface
import com.cysadex.global.frontend.AppBadger
import com.cysadex.im.frontend.IMHelper
import com.cysadex.koin.appModule
import com.cysadex.log.Logger
import com.cysadex.log.LoggerTracker
import com.cysadex.meeting.AccessionMeetingSdk
import com.cysadex.settings.Overrides
import com.cysadex.settings.frontend.OverridesPrefActivity
import com.cysadex.util.InvalidSimHelper
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.Koin
import org.koin.core.KoinComponent
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.get
import org.koin.core.logger.Level
import java.net.CookieHandler
import java.net.CookieManager

/**
 * Implementing KoinComponent is what lets get<T>() resolve from the Koin graph, so no get call may
 * run before startKoin in onCreate.
 */
open class App : MultiDexApplication(), KoinComponent {
    private lateinit var appBadger: AppBadger
    /**
     * Subclasses can set this to true to skip the background startup-log dump.
     */
    protected var isUnitTest = false

    companion object {
        private val log = Logger(App::class.java)
        @JvmStatic
        var engineContextInterface: EngineContextInterface? = null
            private set
        @JvmStatic
        var sessionInterface: SessionInterface? = null
            private set
        /**
         * Unlike its neighbours, this field has a public setter, so code outside App can also
         * replace it.
         */
        @JvmStatic
        var accountInterface: AccountManagementInterface? = null
        @JvmStatic
        var messageListInterface: MessageListInterface? = null
            private set
        @JvmStatic
        lateinit var commonBackgroundHandlerThread: HandlerThread
            private set
        @JvmStatic
        lateinit var context: Context
            private set
        private var instance: App? = null
    }

    override fun onCreate() {
        super.onCreate()
        log.lifecycle("App created")
        instance = this
        context = applicationContext

        // This is read once before Koin starts because it picks both the Koin logger level and the
        // flag later passed to Logger.
        val isPrototype = Overrides.UPGRADE_DEBUG_LOGS.isEnabled(context)
        startKoin {
            androidLogger(if (isPrototype) Level.DEBUG else Level.INFO)
            androidContext(this@App)
            modules(listOf(appModule))
        }

        if (!isUnitTest) {
            dumpStartupLogs()
        }

        /* Create the logger tracker early */
        LoggerTracker.getInstance()
        // Observing ProcessLifecycleOwner gives the tracker process-wide foreground and background
        // events, not per-activity ones.
        get<ForegroundTracker>().also {
            ProcessLifecycleOwner.get().lifecycle.addObserver(it)
        }
        AnalyticsAgent.onAppStart(context)
        EmergencyCallUtils.init(context)

        /* Set values of debug prefs programmatically. */
        OverridesPrefActivity.setDefaults(context)
        Logger.setUpgradeDebugLogsFromPrefs(isPrototype)
        // Installs a process-wide in-memory cookie store for java.net HTTP connections.
        CookieHandler.setDefault(CookieManager())

        // The thread is created and started before the services start, so its looper exists before
        // anything can use it.
        commonBackgroundHandlerThread = HandlerThread("CommonBackgroundHandler")
        commonBackgroundHandlerThread.start()
        startSipService()
        startIMService()

        /*
         * Check whether the ringtone has been installed. If not, do
         * it.
         */
        RingToneInstaller.checkInstalled(context)

        /* Start the Accession service. */
        startAccessionService()

        /** Enable send attachment intents when IM is enabled: */
        if (IMHelper.isIMEnabled(context)) {
            LoggedInHelper.toggleEnableSendAttachmentIntents(context, true)
        }

        /** Enable broadcast receivers for when the network changes: */
        LoggedInHelper.enableNetworkBroadcastReceiver()

        /** Enable a broadcast receiver for media transport commands (play, pause etc.): */
        LoggedInHelper.enableRemoteControlReceiver()

        /**
         * Enable a broadcast receiver for miscellaneous system broadcasts.
         * Disabled in the case where we have NO ability to VOIP and NO ability to use native voice.
         */
        val enableMisc = (Utils.isAccountVoipAllowed(context.applicationContext)
                || Utils.isNativeVoiceAllowed(context.applicationContext))
        // This is false only when both VOIP and native voice are disallowed; either one alone
        // keeps the receiver enabled.
        LoggedInHelper.toggleEnableMiscBroadcastReceiver(enableMisc)

        /**
         * Enable a broadcast receiver to monitor the cell call state:
         */
        LoggedInHelper.enableCellCallStateBroadcastReceiver()

        /** Update the app badge on the launcher */
        appBadger = AppBadger(this)

        // Initialize the meeting sdk
        AccessionMeetingSdk.getInstance().initialize(this)
    }

    override fun onTerminate() {
        super.onTerminate()
        // Android only calls onTerminate in emulated process environments, never on production
        // devices, so this cleanup cannot be relied on there.
        appBadger.onDestroy()
        commonBackgroundHandlerThread.quit()

        stopKoin()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Secondary dex files are loaded here, before onCreate, so classes they hold can be used
        // during startup.
        MultiDex.install(this)
    }

    /**
     * Write the startup log on a low priority background thread.
     */
    private fun dumpStartupLogs() {
        val thread: Thread = object : Thread("App Startup Log Thread") {
            override fun run() {
                try {
                    // Every Throwable is caught so that a failure while writing the log cannot
                    // crash the process from this thread.
                    ErrorReport.writeStartupLog(context)
                } catch (e: Throwable) {
                    log.exception("Failed to dump startup logs: ", e)
                }
            }
        }
        // coerceAtMost takes the smaller value, min(NORM_PRIORITY 5, MIN_PRIORITY 1) = 1, so the
        // thread always runs at MIN_PRIORITY.
        thread.priority = Thread.NORM_PRIORITY.coerceAtMost(Thread.MIN_PRIORITY)
        thread.start()
    }

    private fun startAccessionService() {
        val messageListServiceConnection: ServiceConnection = object : ServiceConnection {
            override fun onServiceDisconnected(name: ComponentName) {
                // All four interfaces are cleared together so callers never see a mix of stale and
                // live references; with BIND_AUTO_CREATE the system can recreate the service and
                // call onServiceConnected again.
                accountInterface = null
                messageListInterface = null
                sessionInterface = null
                engineContextInterface = null
                log.i("App disconnected from AccessionService")
            }

            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // Only an in-process LocalBinderInterface exposes the engine interfaces; any other
                // binder leaves the fields as they are.
                if (service is LocalBinderInterface) {
                    accountInterface = service.accountInterface
                    messageListInterface = service.messageListInterface
                    sessionInterface = service.sessionInterface
                    engineContextInterface = service.engineContextInterface
                    // The worker is enqueued on every successful connection, including
                    // reconnections.
                    InvalidSimHelper.enqueueInvalidSimWorker()
                    log.i("App connected to AccessionService")
                } else {
                    log.d("Received $service instead of a LocalBinder")
                }
            }
        }
        val intent = Intent(context, AccessionService::class.java)
        // A false return means the service cannot be bound and no connection callbacks will
        // arrive; the binding is never unbound in this class.
        if (!bindService(intent, messageListServiceConnection, BIND_AUTO_CREATE)) {
            log.e("Failed to bind to AccessionService")
        }
    }

    private fun startSipService() {
        val isSoftPhoneAllowed = get<BrandingUtils>().isSoftphoneAllowed
        if (isSoftPhoneAllowed) {
            // The !! throws NullPointerException if getInstance returns null.
            if (SipStore.getInstance(context)!!.shouldRegister()) {
                log.i("Register with SIP service")
                val sipIntent = Intent(this, AccessionService::class.java)
                // This action asks AccessionService to register; on API 26 and above,
                // startForegroundService requires the service to call startForeground promptly.
                sipIntent.action = "com.cysadex.cp.Gamma.call.action.REGISTER"
                ContextCompat.startForegroundService(context, sipIntent)
            }
        }
    }

    private fun startIMService() {
        if (IMHelper.isIMEnabled(context)) {
            try {
                // Exceptions are printed and swallowed, so an IM start failure does not stop the
                // rest of onCreate.
                IMHelper.maybeStartIMService(context)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
