package com.cysadex.common.frontend

import android.content.ComponentName
import android.os.Bundle
import android.os.IBinder

import androidx.annotation.CallSuper

import com.cysadex.log.LifecycleLogger
import com.cysadex.log.LoggerTracker
import com.cysadex.util.frontend.DrawableClearingUtils

/**
 * This class is similar to AnalysedActivity but is built for list views;
 * it also clears the list view's drawables when destroyed.
 */
abstract class AnalysedListActivity : AppCompatListActivity() {

    private lateinit var lifecycleLogger: LifecycleLogger

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // lifecycleLogger is lateinit, so it exists only after this line. The same before and
        // after super ordering as AnalysedActivity applies.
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
        // Runs before super.onDestroy, while listView is still reachable, and clears drawables
        // down the whole view tree.
        DrawableClearingUtils.nullViewDrawablesRecursive(listView)
        LoggerTracker.getInstance().onDestroy()
        super.onDestroy()
    }

    /**
     * This should be called in any ServiceConnection.onServiceConnected that gets overridden.
     */
    @CallSuper
    open fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // Subclass connections must forward their callbacks here for them to be logged.
        lifecycleLogger.onServiceConnected(name, service)
    }

    /**
     * This should be called in any ServiceConnection.onServiceDisconnected that gets overridden.
     */
    @CallSuper
    open fun onServiceDisconnected(name: ComponentName?) {
        lifecycleLogger.onServiceDisconnected(name)
    }
}
