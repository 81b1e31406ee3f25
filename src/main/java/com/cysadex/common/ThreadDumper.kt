package com.cysadex.common

import android.content.Context

import com.cysadex.log.Logger
import com.cysadex.util.CloseableUtils

import java.io.OutputStreamWriter
import java.io.Writer
import java.util.Date

/** Utility to write the current thread dump to a file.  */
@Suppress("unused")
object ThreadDumper {
    private val log = Logger(ThreadDumper::class.java)
    const val LOG_FILE_NAME = "threaddump.txt"

    /** Add a thread dump to the file LOG_FILE_NAME in the app files directory  */
    @JvmStatic
    fun dumpThreads(context: Context) {
        var out: OutputStreamWriter? = null
        try {
            val logFile = context.getFileStreamPath(LOG_FILE_NAME)
            // Moves the previous dump to threaddump.txt.1 so one earlier dump is kept. If the
            // rename fails, the open below truncates the old dump.
            if (logFile.exists()) {
                logFile.renameTo(context.getFileStreamPath("$LOG_FILE_NAME.1"))
            }
            // MODE_PRIVATE truncates, so the file holds only this dump.
            out = OutputStreamWriter(context.openFileOutput(LOG_FILE_NAME, Context.MODE_PRIVATE), "UTF-8")
            out.write("Time: " + Date().toString() + "\n")
            printThreadDump(out)
        } catch (e: Exception) {
            log.exception("Failed to write thread dump", e)
        } finally {
            // Runs on every path. out is still null if the file could not be opened.
            CloseableUtils.safeClose(out)
        }
    }

    /** Write to the provided Writer a dump of all current thread states.  */
    private fun printThreadDump(out: Writer) {
        // This is a snapshot of the threads. A listed thread may have finished by the time its
        // stack is read.
        for (thread in Thread.getAllStackTraces().keys) {
            printStack(thread, out)
        }
    }

    private fun printStack(thread: Thread, out: Writer) {
        // Errors are caught per thread, so one failed write does not stop the remaining threads
        // being tried.
        try {
            out.write("\nThread ${thread.name} [${thread.id}]: " +
                    "(state = ${thread.state}) " +
                    "(priority = ${thread.priority})\n")
            for (element in thread.stackTrace) {
                out.write(" - $element\n")
            }
        } catch (e: Exception) {
            log.exception("Failed to print stack: ", e)
        }
    }
}
