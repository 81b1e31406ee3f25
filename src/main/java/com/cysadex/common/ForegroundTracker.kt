package com.cysadex.common

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.cysadex.log.Logger
import java.util.concurrent.CopyOnWriteArrayList

/** Listens to app lifecycle events, tracks whether the app is in the foreground currently, and allows listeners to register to be notified if anything changes. */
class ForegroundTracker : DefaultLifecycleObserver {
    /** Used to get notifications about App being moved to foregound and background */
    interface ForegroundListener {
        /** Triggered when the app becomes visible. This might mean just the home screen, or there might be other apps or dialogs overlaid on top. */
        fun onBecameForeground()
        /** Triggered when the app is no longer visible (e.g. home button pressed) */
        fun onBecameBackground()
    }

    /** Whether the app was in the foreground before the last lifecycle event */
    private var wasForeground = false

    /** Latest known value of whether the app is foreground. Mostly a convenience to allow 'wasForeground' to be set before we look at the current value of this. */
    private var isForeground = false

    /**
     * A copy-on-write list lets a listener add or remove itself inside a callback without a
     * ConcurrentModificationException. Each loop walks a snapshot taken when the loop starts.
     */
    private val listeners = CopyOnWriteArrayList<ForegroundListener>()

    /** Whether the app is currently in the foreground (i.e. has an open activity and hasn't switched away). */
    fun isForeground(): Boolean {
        log.i("isForeground: ", isForeground)
        return isForeground
    }

    /** Add a listener for app foreground/background events */
    fun addListener(listener: ForegroundListener) {
        log.i("Add App foreground Listener")
        listeners.add(listener)
    }

    /** Remove a listener for app foreground/background event */
    fun removeListener(listener: ForegroundListener) {
        log.i("Remove App foreground Listener")
        listeners.remove(listener)
    }

    override fun onStart(owner: LifecycleOwner) {
        // Saving the old value before overwriting it means a repeated onStart while already
        // foreground does not notify listeners again.
        wasForeground = isForeground
        isForeground = true

        if (!wasForeground) {
            log.i("App moved to foreground")
            for (listener in listeners) {
                // A listener that throws is logged, and the remaining listeners are still
                // notified.
                try {
                    listener.onBecameForeground()
                } catch (e: Exception) {
                    log.exception("Listener threw exception!", e)
                }
            }
        } else {
            log.d("App still in foreground")
        }
    }

    /**
     * This mirrors onStart. Only a true-to-false change notifies listeners, so a repeated onStop
     * is a no-op apart from logging.
     */
    override fun onStop(owner: LifecycleOwner) {
        wasForeground = isForeground
        isForeground = false

        if (wasForeground) {
            log.i("App moved to background")
            for (listener in listeners) {
                try {
                    listener.onBecameBackground()
                } catch (e: Exception) {
                    log.exception("Listener threw exception!", e)
                }
            }
        } else {
            log.d("App still in background")
        }
    }

    companion object {
        private val log = Logger(ForegroundTracker::class.java)
    }
}
