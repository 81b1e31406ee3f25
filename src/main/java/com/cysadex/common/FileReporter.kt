/*
 * Writes files.txt into the given temp directory, listing every entry under the app's data
 * directory with its size and ending with a total. The walk goes through the tree depth-first. Any
 * IOException ends the report quietly and may leave a partial file.
 */
package com.cysadex.common

import android.content.Context

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.Writer

import kotlin.jvm.JvmStatic

object FileReporter {

    // Name of the file where we dump information about files in the app's data directory.
    const val FILES_FILE_NAME = "files.txt"

    // Dump information about all files in the app's private directory
    @JvmStatic
    fun collectAppFolderDetails(context: Context, tempDir: File) {
        try {
            // Both use blocks close the writer and the stream even when writing fails.
            FileOutputStream(File(tempDir, FILES_FILE_NAME)).use { fileOut ->
                BufferedWriter(OutputStreamWriter(fileOut)).use { fileWriter ->
                    fileWriter.append("This is a list of files in the app's private directory.\n")
                    val size = recursiveLogFile(
                        fileWriter,
                        File(context.applicationInfo.dataDir),
                        ""
                    )
                    fileWriter.append("Total size: $size bytes.\n")
                }
            }
        } catch (e: IOException) {
            return
        }
    }

    private fun recursiveLogFile(fileWriter: Writer, f: File, path: String): Long {
        // Paths are relative to the data directory, so the root line is " (directory)" and a file
        // line looks like "/files/a.txt, 120 bytes".
        fileWriter.append("$path${if (f.isDirectory) " (directory)" else ", ${f.length()} bytes"}\n")
        // A directory's size is the sum of its children. Entries whose name contains "password"
        // are skipped together with their whole subtree. A directory that cannot be listed counts
        // as 0.
        return if (f.isDirectory) {
            // Skip files whose name contains "password".
            f.listFiles()?.filter { !it.name.contains("password") }
                ?.fold(0L) { size, grandchild ->
                    size + recursiveLogFile(
                        fileWriter,
                        grandchild,
                        "$path/${grandchild.name}"
                    )
                }
                ?: 0L
        } else {
            f.length()
        }
    }
}
