package com.cysadex.log

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.call.VoipCallStatusTracker
import com.cysadex.call.frontend.VoipCallStatusChangeReceiver
import com.cysadex.global.App
import com.cysadex.pjsip.PJSUA

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.PrintStream
import java.util.Date

/**
 * Class to add extra functionality over and above basic memory logging.
 * This includes logging to a file, writing to file on uncaught exceptions and
 * other critical errors, and detecting critical errors the next time the app runs.
 */
class LoggerTracker
/**
 * Singleton. Creating it installs it as the process default uncaught exception handler and keeps
 * whichever handler was set before.
 */
private constructor() : VoipCallStatusTracker, java.lang.Thread.UncaughtExceptionHandler {
    private var runners = 0
    private val context: Context = App.context
    private val oldExceptionHandler: java.lang.Thread.UncaughtExceptionHandler?
    private val preferences: SharedPreferences
    private val voipCallStatusChangeReceiver: VoipCallStatusChangeReceiver

    init {
        oldExceptionHandler = java.lang.Thread.getDefaultUncaughtExceptionHandler()
        java.lang.Thread.setDefaultUncaughtExceptionHandler(this)

        preferences = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)
        voipCallStatusChangeReceiver = VoipCallStatusChangeReceiver(this)
    }

    // Reference counted, so calls must be paired. The call status receiver is registered on the
    // first onCreate. The last matching onDestroy unregisters it and commits synchronously.
    @Synchronized fun onCreate() {
        log.d("Create: $runners")
        if (runners == 0) {
            log.d("Start listening for VoIP call status changes")
            voipCallStatusChangeReceiver.register(context)
        }
        runners++
    }

    @Synchronized fun onDestroy() {
        runners--
        log.d("Destroy: $runners")
        if (runners == 0) {
            log.d("Stop listening for VoIP call status changes")
            voipCallStatusChangeReceiver.unregister(context)
            commitToFile()
        }
    }

    // activeCalls is refreshed first so the non-forced commit below is skipped whenever a call is
    // still active.
    override fun onVoipCallStatusChanged(status: Int, duration: Int, callID: Int) {
        activeCalls = PJSUA.isActiveCallSilent()
        asyncMaybeCommitToFile(false)
    }

    /**
     * Commit the current log contents to file.
     */
    @SuppressLint("WorldReadableFiles")
    fun commit() {
        log.d("Committing log to file")

        val file = context.getFileStreamPath(FILE_NAME)
        // Above 3,000,000 bytes the file is moved to the backup name and appending starts a new
        // file. If the rename fails, appending continues on the large file.
        if (file.length() > ROLLOVER_SIZE) {
            val backupFile = File(context.filesDir, BACKUP_FILE_NAME)
            if (!file.renameTo(backupFile)) {
                log.e("Failed to rename file: " + file + " to " + backupFile)
            }
        }

        try {
            // MemoryLogger.write swaps out its buffer, so each commit appends only items logged
            // since the previous one.
            context.openFileOutput(FILE_NAME, Context.MODE_APPEND).use { outputStream ->
                val logger = MemoryLogger.getInstance()
                logger.write(outputStream)
            }
        } catch (e: FileNotFoundException) {
            log.exception("File not found committing logs", e)
        } catch (e: IOException) {
            log.exception("Exception committing logs", e)
        }

    }

    /**
     * Write the provided uncaught exception to file.
     */
    @SuppressLint("WorldReadableFiles")
    fun commitUncaughtException() {
        // Serialises crashes on several threads so their sections in the file do not interleave.
        synchronized(uncaughtLock) {
            try {
                context.openFileOutput(UNCAUGHT_EXCEPTION_FILE_NAME,
                        Context.MODE_APPEND).use { outputStream ->
                    // Only write out the most recent log items, rather than the whole
                    // log, i.e. we assume only items just before the exception are
                    // interesting
                    outputStream.write(SEPARATOR)
                    val logger = MemoryLogger.getInstance()
                    logger.writeRecent(outputStream)
                }
            } catch (e: FileNotFoundException) {
                log.exception("Failed to open file: ", e)
            } catch (e: IOException) {
                log.exception("Exception writing uncaught exception: ", e)
            }

        }
    }

    /**
     * @return last critical error time (i.e. native or Dalvik crash)
     * or zero if no critical errors have been detected.
     */
    val lastCriticalErrorTime: Long
        get() {
            // 0 means none recorded, and Date(0) is then logged as the epoch.
            val errorTime = preferences.getLong(KEY_CRITICAL_ERROR, 0)
            log.d("Last critical error time " + Date(errorTime))
            return errorTime
        }

    @SuppressLint("CommitPrefEdits")
    fun resetLastCriticalErrorTime() {
        log.d("resetLastCriticalErrorTime")
        preferences.edit().remove(KEY_CRITICAL_ERROR).apply()
    }

    @SuppressLint("CommitPrefEdits")
    fun logNativeException(ex: Throwable) {
        log.exception("Native exception", ex)
        preferences.edit().putLong(KEY_CRITICAL_ERROR, Date().time).apply()
    }

    @SuppressLint("CommitPrefEdits")
    private fun logCriticalError(ex: Throwable) {
        log.exception("Uncaught exception", ex)
        // This must run before commitToFile. The commit swaps out the memory buffer, and
        // writeRecent reads only what is still there.
        commitUncaughtException()

        // Always commit log to file here
        commitToFile()

        // Read back by lastCriticalErrorTime on a later run.
        preferences.edit().putLong(KEY_CRITICAL_ERROR, Date().time).apply()

        try {
            // PrintStream(File) truncates the file, so only the latest stack trace is kept.
            PrintStream(context.getFileStreamPath(CRITICAL_ERROR_SAS_FILE_NAME)).use { ex.printStackTrace(it) }
        } catch (e: IOException) {
            log.exception("Unable to write uncaught exception to file", e)
        }

        AnalyticsAgent.onAppCrash(ex, false)
    }

    override fun uncaughtException(thread: java.lang.Thread, ex: Throwable) {
        try {
            logCriticalError(ex)
        } catch (e: Throwable) {
            // Catch any errors, to make sure that we always move on to
            // calling the old exception handler (otherwise the app won't
            // be killed off).
            log.exception("Exception in UncaughtExceptionHandler - bad news!", e)
        } finally {
            // With no previous handler the exception is not forwarded anywhere.
            if (oldExceptionHandler != null) {
                log.d("Let previous UncaughtExceptionHandler handle uncaught exception")
                oldExceptionHandler.uncaughtException(thread, ex)
            }
        }
    }

    companion object {

        private val log = Logger(LoggerTracker::class.java)

        private val SEPARATOR = "\n\n==========================================\n\n".toByteArray()

        /** File name to which the log is committed.  */
        const val FILE_NAME = "logfile.txt"

        /** Backup file for use during log roll-over */
        const val BACKUP_FILE_NAME = "backuplogfile.txt"

        /** File name to use to write uncaught exceptions.  */
        const val UNCAUGHT_EXCEPTION_FILE_NAME = "uncaughtexception.txt"

        /** File to which the stack trace of the latest critical error is written */
        const val CRITICAL_ERROR_SAS_FILE_NAME = "criticalerrorsas.txt"

        /**
         * Bytes, checked before each append, so the file can exceed it by one commit's output.
         */
        const val ROLLOVER_SIZE = 3000000

        /**
         * Monitor shared with LoggerThread. It guards thread creation and the pending task.
         */
        private val threadLock = Object()
        private val uncaughtLock = Object()
        private const val SHARED_PREFS_NAME = "LoggerTracker"

        @SuppressLint("StaticFieldLeak")
        private var nullableInstance: LoggerTracker? = null
        private var thread: LoggerThread? = null

        /**
         * Suppresses non-forced commits while a call is active.
         */
        private var activeCalls = false

        private const val KEY_CRITICAL_ERROR = "critical error"

        @JvmStatic
        @Synchronized
        fun getInstance(): LoggerTracker {
            // Only the first call constructs the tracker and installs the handler. Later calls
            // return the same instance.
            if (nullableInstance === null) {
                nullableInstance = LoggerTracker()
            }
            return nullableInstance as LoggerTracker
        }

        @Synchronized
        fun maybeGetInstance(): LoggerTracker? {
            // Never creates the tracker, so it returns null until getInstance has been called.
            return nullableInstance
        }

        fun asyncMaybeCommitToFile(always: Boolean) {
            // always bypasses the active-call check. The caller is never blocked.
            if (always || !activeCalls) {
                scheduleCommit(LoggerThread.Task.LOW_PRIORITY, false)
            }
        }

        @JvmStatic
        fun commitToFile() {
            // Blocks until the worker finishes a commit, which swaps the buffer after this call
            // and so includes every item logged before it. The worker itself, crashing, cannot
            // wait for its own commit, so it commits directly.
            if (java.lang.Thread.currentThread() === thread) {
                maybeGetInstance()?.commit()
            } else {
                scheduleCommit(LoggerThread.Task.HIGH_PRIORITY, true)
            }
        }

        private fun scheduleCommit(task: LoggerThread.Task, wait: Boolean) {
            synchronized(threadLock) {
                // Created under threadLock so only one worker exists. It starts on its first task.
                if (thread === null) {
                    // Lazy initialisation
                    thread = LoggerThread(threadLock)
                }
                thread!!.addTask(task, wait)
            }
        }
    }
}
