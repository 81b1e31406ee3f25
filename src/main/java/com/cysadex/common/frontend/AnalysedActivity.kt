package com.cysadex.common.frontend

import android.content.ComponentName
import android.os.Bundle
import android.os.IBinder

import androidx.annotation.CallSuper
import androidx.appcompat.app.AppCompatActivity

import com.cysadex.log.LifecycleLogger
import com.cysadex.log.LoggerTracker

/**
 * This class provides basic hooks into the [LifecycleLogger] class,
 * logging the lifecycle events of the activity.
 */
abstract class AnalysedActivity : AppCompatActivity() {

    private lateinit var lifecycleLogger: LifecycleLogger

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // lifecycleLogger is lateinit, so it exists only after this line. Start and resume are
        // logged after super, while pause, stop and destroy are logged before super.
        lifecycleLogger = LifecycleLogger(this, savedInstanceState)
        // Paired with the onDestroy call below, one of each per activity instance.
        LoggerTracker.getInstance().onCreate()
    }

    override fun onStart() {
        super.onStart()
        lifecycleLogger.onStart()
    }

    override fun onStop() {
        lifecycleLogger.onStop()
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        lifecycleLogger.onResume()
    }

    override fun onPause() {
        lifecycleLogger.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        lifecycleLogger.onDestroy()
        LoggerTracker.getInstance().onDestroy()
        super.onDestroy()
    }

    /**
     * This should be called in any ServiceConnection.onServiceConnected that gets overridden.
     */
    @CallSuper
    open fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // This activity is not itself a ServiceConnection. Subclass connections must forward their
        // callbacks here for them to be logged.
        lifecycleLogger.onServiceConnected(name, service)
    }

    /**
     * This should be called in any ServiceConnection.onServiceDisconnected that gets overridden.
     */
    @CallSuper
    open fun onServiceDisconnected(name: ComponentName?) {
        // As with connect, nothing is logged unless a subclass connection forwards the callback.
        lifecycleLogger.onServiceDisconnected(name)
    }
}
