/*
 * Dumps the device's current logcat buffer into a file. It runs logcat with -d so the process
 * exits after printing what it holds, then copies the output line by line, with a newline after
 * each.
 */
package com.cysadex.log

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

object DeviceLog {

    /**
     * Write the device logcat output to the supplied File
     */
    @Throws(IOException::class)
    @JvmStatic
    fun writeToFile(file: File) {

        val builder = ProcessBuilder().apply {
            command("logcat", "-d", "-v", "threadtime")
            // Merging stderr into stdout means any error text logcat prints ends up in the same
            // file.
            redirectErrorStream(true)
        }
        var process: Process? = null
        try {

            // The file is opened before logcat is started, so if the file cannot be opened, no
            // process is ever created.
            FileOutputStream(file).use { stream ->
                BufferedWriter(OutputStreamWriter(stream)).use { writer ->
                    process = builder.start()
                    val input = process!!.inputStream
                    BufferedReader(InputStreamReader(input)).use { reader ->
                        reader.forEachLine {
                            writer.append(it)
                            writer.append("\n")
                        }
                    }
                }
            }
        } finally {
            // This runs even when writing fails. Process stays null if start was never reached.
            process?.destroy()
        }
    }
}
