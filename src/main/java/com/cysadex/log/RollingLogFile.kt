package com.cysadex.log

import android.content.Context
import org.jivesoftware.smack.util.Log
import java.io.IOException
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** A log file that rolls over to a backup file when it grows too large.
 */
open class RollingLogFile(
    private val context: Context,
    private val filename: String,
    private val maxFileSize: Long) : Log {

    /**
     * Logs the contents of a string using a writer, without a timestamp.
     */
    fun logCharacters(logText: String) {
        // The file is reopened for every entry, so the size check in getWriter runs before each
        // write, and use closes and flushes the writer afterwards.
        try {
            getWriter().use { it.write(logText) }
        } catch (e: IOException) {
            log.exception("Error writing to log file: $filename", e)
        }
    }

    /**
     * Logs the concatenation of the string representations of the supplied
     * objects, prefixed with a timestamp and followed by a newline.
     */
    override fun log(vararg objects: Any) {
        try {
            // A failure to open the file in getWriter arrives as an IOException and is caught
            // below.
            getWriter().use { writer ->
                val stamp = synchronized(dateFormat) {
                    date.time = System.currentTimeMillis()
                    dateFormat.format(date)
                }
                writer.write(stamp)
                for (s in objects) {
                    writer.write(s.toString())
                }
                writer.write("\n")
            }
        } catch (e: IOException) {
            log.exception("Error writing to log file: $filename", e)
        }
    }

    /**
     * Returns a writer for the log file.
     *
     * Checks the size of the existing log file, renaming it if it is too
     * large.  If opening the file fails then this logs the error and
     * throws an IOException.
     */
    private fun getWriter(): OutputStreamWriter {
        // On an IOException this stays null, and the check below turns that into an
        // IOException.
        var result: OutputStreamWriter? = null
        try {
            val file = context.getFileStreamPath(filename)
            // The size is checked only before opening, so the file can exceed maxFileSize by the
            // size of one entry. A missing file has length 0 and is never renamed.
            if (file.length() > maxFileSize) {
                // Swap to a second file if it's too big.
                file.renameTo(context.getFileStreamPath(filename + BACKUP_EXTENSION))
            }
            // MODE_APPEND creates the file if the rename moved it away, so each entry lands in the
            // current file and only one backup exists.
            result = OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_APPEND),
                    "UTF-8")
        } catch (e: IOException) {
            log.exception("Couldn't open log file: $filename", e)
        }

        if (result == null) {
            throw IOException("Couldn't open log file: $filename")
        }

        return result
    }

    /**
     * Shared by every call to log, which overwrites its time before formatting.
     */
    private val date: Date = Date()

    companion object {
        private val log = Logger(RollingLogFile::class.java)

        /**
         * Format the date in seconds with milliseconds.
         */
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z ", Locale.ENGLISH)

        // Timestamps are always UTC, so entries compare directly across device time zones.
        init {
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
        }

        // Appended to filename, so "app.log" rolls over to "app.log.1".
        const val BACKUP_EXTENSION = ".1"
    }
}
