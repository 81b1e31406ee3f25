package com.cysadex.common

import android.app.Service
import com.cysadex.log.LoggerTracker

/** Service that does all of the logging initialization one expects apps to do in the onCreate() method of
 * their Application.
 */
abstract class LoggingService : Service() {
    /**
     * The Service is initialised before logging starts, and onDestroy stops logging before the
     * Service is torn down.
     */
    override fun onCreate() {
        super.onCreate()
        LoggerTracker.getInstance().onCreate()
    }

    override fun onDestroy() {
        LoggerTracker.getInstance().onDestroy()
        super.onDestroy()
    }
}
