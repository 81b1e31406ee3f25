/*
 * Logs a fixed "Lifecycle: " message for each lifecycle hook that an Activity, Fragment or
 * DialogFragment forwards to it. The messages go through a Logger named after the owner's runtime
 * class. The Activity and Fragment constructors log onCreate straight away, while the
 * DialogFragment constructor logs "constructor". Every other method logs its hook name, and adds
 * the Bundle or arguments when they are present.
 */
package com.cysadex.log

import android.app.Activity
import android.content.ComponentName
import android.os.Bundle
import android.os.IBinder
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

/**
 *  Logs the lifecycle events of an Activity or Fragment, all at INFO level.
 */
class LifecycleLogger {

    private val log: Logger

    /**
     * javaClass is the runtime class, so a subclass's simple name becomes the tag rather than
     * Activity.
     */
    constructor(activity: Activity, savedInstanceState: Bundle?) : this(activity.javaClass, savedInstanceState) {
    }

    constructor(fragment: Fragment, savedInstanceState: Bundle?) : this(fragment.javaClass, savedInstanceState) {
    }

    /**
     * This constructor takes no saved state, so it logs "constructor" rather than onCreate.
     */
    constructor(dialogFragment: DialogFragment) {
        log = Logger(dialogFragment.javaClass)
        log.lifecycle("constructor")
    }

    /**
     * This is shared by the Activity and Fragment constructors.
     */
    private constructor(klass: Class<*>, savedInstanceState: Bundle?) {
        log = Logger(klass)
        // A null bundle means a fresh create. A non-null bundle means the owner is being
        // recreated, so its toString is appended.
        if (savedInstanceState == null) {
            log.lifecycle("onCreate")
        } else {
            log.lifecycle("onCreate with savedInstanceState: $savedInstanceState")
        }
    }

    fun onDestroy() {
        log.lifecycle("onDestroy")
    }

    fun onStart() {
        log.lifecycle("onStart")
    }

    fun onStop() {
        log.lifecycle("onStop")
    }

    fun onPause() {
        log.lifecycle("onPause")
    }

    fun onResume() {
        log.lifecycle("onResume")
    }

    fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // A null name or binder shows up as "null" in the message.
        log.lifecycle("onServiceConnected: ${name?.toShortString()}, $service")
    }

    fun onServiceDisconnected(name: ComponentName?) {
        log.lifecycle("onServiceDisconnected: ${name?.toShortString()}")
    }

    fun onActivityCreated(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            log.lifecycle("onActivityCreated")
        } else {
            log.lifecycle("onActivityCreated with savedInstanceState: $savedInstanceState")
        }
    }

    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            // The inflater and container are printed with toString, so a null container prints
            // "null".
            log.lifecycle("onCreateView with: $inflater, $container")
        } else {
            log.lifecycle("onCreateView with: $inflater, $container, savedInstancedState: $savedInstanceState")
        }
    }

    fun onDestroyView() {
        log.lifecycle("onDestroyView")
    }

    fun onCreateDialog(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            log.lifecycle("onCreateDialog")
        } else {
            log.lifecycle("onCreateDialog with savedInstanceState: $savedInstanceState")
        }
    }
}
