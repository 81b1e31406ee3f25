/*
 * Wraps android.util.Log for one tag. It adds per-level methods, string and vararg forms, and
 * fixed prefixes for user, lifecycle and server messages. Every path ends in makeLog, which in
 * unit-test mode prints to stdout. Otherwise makeLog hands the text to MemoryLogger under the full
 * name, and to logcat only if the tag is loggable at that priority. Companion flags switch on
 * unit-test mode and raise debug messages to INFO. logShowNotification stores a notification's
 * text in its Intent, and logUserClickedNotification logs it once.
 */
package com.cysadex.log

import android.content.Intent
import android.os.Bundle
import android.util.Log

class Logger constructor(name: String, extra: String? = null) {
    private val tag: String
    private val fullname: String

    constructor(klass: Class<*>) : this(klass.simpleName, null)

    /**
     * This delegates to the (Class, String) constructor. For example, Base and Child give tag
     * "Base" and fullname "Base-Child".
     */
    constructor(superclass: Class<*>, klass: Class<*>) : this(superclass, klass.simpleName)

    constructor(klass: Class<*>, extra: String) : this(klass.simpleName, extra)

    init {
        // Android only allows logger tags up to 23 characters. Truncate the tag if and only if the name parameter is
        // longer than 23 characters - otherwise, leave it unmodified.
        tag = if (name.length > 23) {
            // For example, a 30-character name keeps its first 23 characters as the tag, while
            // fullname keeps all 30.
            name.substring(0, 23)
        } else {
            name
        }

        // A null or empty extra adds nothing, so fullname equals name.
        fullname = name + if (extra != null && extra.isNotEmpty()) "-$extra" else ""
    }

    fun v(text: String) {
        if (isLoggingVerbose()) {
            // The output has a max length, so split it up
            var remaining = text
            // For example, 9000 characters are logged as chunks of 4000, 4000 and 1000.
            while (remaining.length > VERBOSE_WRAP_WIDTH) {
                makeLog(remaining.substring(0, VERBOSE_WRAP_WIDTH), Log.VERBOSE)
                remaining = remaining.substring(VERBOSE_WRAP_WIDTH)
            }
            // Log whatever is left, if anything.
            if (remaining.isNotEmpty()) {
                makeLog(remaining, Log.VERBOSE)
            }
        }
    }

    fun v(vararg objects: Any) {
        // The check comes first, so the parameters are only concatenated when verbose output will
        // be used.
        if (isLoggingVerbose()) {
            v(concatenateParameters(objects))
        }
    }

    fun d(text: String) {
        // When upgraded, debug text goes through i, so it is logged at INFO whatever the DEBUG
        // loggability of the tag.
        if (isDebugLoggingAtInfoEnabled) {
            i(text)
        } else if (isLoggingDebug()) {
            makeLog(text, Log.DEBUG)
        }
    }

    fun d(vararg objects: Any) {
        if (isDebugLoggingAtInfoEnabled) {
            i(concatenateParameters(objects))
        } else if (isLoggingDebug()) {
            makeLog(concatenateParameters(objects), Log.DEBUG)
        }
    }

    fun i(text: String) {
        makeLog(text, Log.INFO)
    }

    fun i(vararg objects: Any) {
        i(concatenateParameters(objects))
    }

    fun w(text: String) {
        makeLog(text, Log.WARN)
    }

    fun w(vararg objects: Any) {
        w(concatenateParameters(objects))
    }

    fun e(text: String) {
        makeLog(text, Log.ERROR)
    }

    fun e(vararg objects: Any) {
        e(concatenateParameters(objects))
    }

    /**
     * Logs a message, and then some additional details about the throwable
     */
    fun exception(text: String, e: Throwable?) {
        makeLog(text, Log.ERROR)
        if (e != null) {
            // In unit tests the stack trace is skipped and only the message is printed.
            if (!isUnitTest) {
                val exceptionInfo = Log.getStackTraceString(e)
                makeLog(exceptionInfo, Log.ERROR)
            }
        }
    }

    fun user(text: String) {
        makeLog("USER: $text", Log.INFO)
    }

    fun user(vararg objects: Any) {
        user(concatenateParameters(objects))
    }

    fun lifecycle(text: String) {
        makeLog("Lifecycle: $text", Log.INFO)
    }

    fun lifecycle(vararg objects: Any) {
        lifecycle(concatenateParameters(objects))
    }

    fun intent(text: String, intent: Intent?) {
        // A null intent prints "null Intent". Missing extras give an empty string, which leaves a
        // trailing space.
        val intentString = if (intent == null) "null Intent" else intent.toString()
        val extrasString = intent?.extras?.toString() ?: ""
        makeLog("$text $intentString $extrasString", Log.INFO)
    }

    fun server(text: String) {
        makeLog("SERVER: $text", Log.INFO)
    }

    fun server(vararg objects: Any) {
        server(concatenateParameters(objects))
    }

    fun isLoggingDebug(): Boolean {
        // This is true in unit tests, so d and v output is always printed there.
        return isUnitTest || Log.isLoggable(tag, Log.DEBUG)
    }

    fun isLoggingVerbose(): Boolean {
        return isUnitTest || Log.isLoggable(tag, Log.VERBOSE)
    }

    /* In unit tests print to stdout; otherwise write to the memory log and, if loggable, to logcat */
    private fun makeLog(text: String, priority: Int) {
        if (isUnitTest) {
            println("${levelToString(priority)}/$tag: $text")

        } else {
            // MemoryLogger receives every message, whether or not logcat would accept it.
            MemoryLogger.getInstance().log(priority, fullname, text)
            if (Log.isLoggable(tag, priority)) {
                Log.println(priority, tag, text)
            }

        }
    }

    private fun concatenateParameters(objects: Array<out Any>): String {
        val builder = StringBuilder()
        // Each argument is appended with its toString and no separator. For example, ("a", 1)
        // gives "a1".
        for (`object` in objects) {
            builder.append(`object`)
        }
        return builder.toString()
    }

    /**
     * Maps a priority to a one-letter logcat-style code. Unknown priorities give "U".
     */
    private fun levelToString(level: Int): String {
        return when (level) {
            Log.VERBOSE -> "V"
            Log.ERROR -> "E"
            Log.WARN -> "W"
            Log.INFO -> "I"
            Log.DEBUG -> "D"
            Log.ASSERT -> "A"
            else -> "U"
        }
    }

    fun logShowNotification(intent: Intent, body: String?, title: String) {
        // A null body leaves out the ", 'body'" part in both the log line and the stored extra.
        val bodyString = if (body != null) ", '$body'" else ""
        i("Show notification: '$title'$bodyString")
        // Logged by logUserClickedNotification when the user opens the notification.
        intent.putExtra(EXTRA_USER_CLICKED_NOTIFICATION, "Clicked notification: '$title'$bodyString")
    }

    fun logUserClickedNotification(intent: Intent) {
        if (intent.extras != null) {
            // The stored text is logged with the "USER: " prefix.
            val logMessage = intent.extras!!.getString(EXTRA_USER_CLICKED_NOTIFICATION)
            if (logMessage != null) {
                user(logMessage)
                // Only log the click once.
                intent.removeExtra(EXTRA_USER_CLICKED_NOTIFICATION)
            }
        }
    }

    companion object {
        const val TAG = "CP"
        private const val VERBOSE_WRAP_WIDTH = 4000

        // In unit tests, logs go to stdout instead of android.util.Log
        private var isUnitTest: Boolean = false

        @JvmStatic
        var isDebugLoggingAtInfoEnabled = false
            /**
             * This can only be changed through setUpgradeDebugLogsFromPrefs.
             */
            private set

        private const val EXTRA_USER_CLICKED_NOTIFICATION = "user_clicked_notification"

        @Synchronized
        fun initializeForUnitTest() {
            // Nothing here sets isUnitTest back to false, so unit-test mode lasts for the rest of
            // the process.
            isUnitTest = true
        }

        @JvmStatic
        fun setUpgradeDebugLogsFromPrefs(enabled: Boolean) {
            isDebugLoggingAtInfoEnabled = enabled
        }

    }
}
