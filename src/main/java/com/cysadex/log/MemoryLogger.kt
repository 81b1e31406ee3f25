package com.cysadex.log

import android.util.Log

import java.io.OutputStream
import java.util.Formatter

/**
 * Process-wide in-memory log. All buffer access is under this object's monitor, except formatting
 * of a swapped-out buffer.
 */
class MemoryLogger
/**
 * Must be called within the synchronized block (e.g. after checking instance)
 */
private constructor() {
    /* Main in-memory log buffer, swapped out on each commit to file */
    private var logs = CircularArray<LogItem>(CAPACITY)

    private var cachedLog: LogItem? = null

    @Synchronized
    fun log(level: Int, tag: String, message: String) {
        val logItem: LogItem
        if (cachedLog === null) {
            logItem = LogItem()
        } else {
            logItem = cachedLog as LogItem
        }
        logItem.reuse(System.currentTimeMillis(), level, tag, message,
                android.os.Process.myTid(), Thread.currentThread().id,
                android.os.Process.myPid().toLong())
        // Whatever add returns is kept and refilled on the next call instead of allocating.
        // isWrapped stays true until the next swap, so every later non-error line requests a
        // commit. LoggerThread merges these into one pending task.
        cachedLog = logs.add(logItem)
        // Schedule a commit to file. It's best effort if we're rolling over a buffer
        if (level == Log.ERROR || level == Log.ASSERT) {
            // Errors cause a commit to occur immediately
            LoggerTracker.asyncMaybeCommitToFile(true)
        } else if (logs.isWrapped) {
            // Write to file when the buffer has rolled over
            LoggerTracker.asyncMaybeCommitToFile(false)
        }
    }

    fun write(os: OutputStream) {
        var oldLogs: CircularArray<LogItem>
        synchronized(this) {
            // We swap-in new buffers for the old ones to avoid holding the synchronized
            // block any longer than necessary
            oldLogs = logs
            logs = CircularArray(CAPACITY)
        }
        // Runs without the monitor, so logging continues into the new buffer meanwhile.
        format(oldLogs, os)
    }

    @Synchronized
    fun writeRecent(os: OutputStream) {
        // Only the most recent items are kept by the smaller buffer
        val tmpLogs = CircularArray<LogItem>(UNCAUGHT_CONTEXT_SIZE)
        // Copies without swapping, so the main buffer still holds these items for the next commit.
        for (logItem in logs) {
            tmpLogs.add(logItem)
        }
        format(tmpLogs, os)
    }

    companion object {
        /**
         * Counted in log items, not bytes.
         */
        private const val CAPACITY = 8000
        private var nullableInstance: MemoryLogger? = null
        // Number of most recent log items written out on an uncaught exception
        private const val UNCAUGHT_CONTEXT_SIZE = 70

        /**
         * Returns, or creates and then returns, the object implementing the singleton pattern.
         */
        @JvmStatic
        @Synchronized fun getInstance(): MemoryLogger {
            if (nullableInstance === null) {
                nullableInstance = MemoryLogger()
            }
            return nullableInstance as MemoryLogger
        }

        private fun format(logBuffer: CircularArray<LogItem>, os: OutputStream) {
            // Closing the Formatter also closes os.
            val builder = Formatter(os)
            builder.format("*** Start buffer ***\n")
            if (logBuffer.isWrapped) {
                builder.format("### Data has been lost ###\n")
            }
            for (logItem in logBuffer) {
                val time = logItem.timestamp
                val msg = logItem.message
                // Avoids a blank line for messages that already end in a newline. An empty message
                // still gets one.
                val nl = if (msg.isNotEmpty() && msg[msg.length - 1] == '\n') "" else "\n"
                // Date, time and milliseconds of the timestamp, then tid, jtid, pid, level letter,
                // tag and message.
                builder.format("%tF %tT.%tL %d %d %d %s/%s: %s%s", time, time, time,
                        logItem.tid, logItem.jtid, logItem.pid, levelToString(logItem.level),
                        logItem.tag, msg, nl)
                // Thread.interrupted clears the flag, and the rest of this buffer is not written.
                if (Thread.interrupted()) {
                    builder.format("***### INTERRUPTED ###***\n")
                    break
                }
            }
            builder.format("*** End buffer ***\n")
            builder.flush()
            builder.close()
        }

        private fun levelToString(level: Int): String {
            when (level) {
                Log.ASSERT -> return "A"
                Log.ERROR -> return "E"
                Log.WARN -> return "W"
                Log.INFO -> return "I"
                Log.DEBUG -> return "D"
                Log.VERBOSE -> return "V"
            }
            // Any level outside the Android Log constants is shown as U.
            return "U"
        }
    }

}
