/*
 * Reads a whole file into memory in 8 KB chunks and returns its bytes as a Base64 string. If
 * reading fails it returns an empty string and only logs at info level.
 */
package com.cysadex.util

import android.util.Base64

import com.cysadex.log.Logger

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

object AvatarUtils {
    private val log = Logger(AvatarUtils::class.java)

    /**
     * Converts a file into a Base64 string
     */
    fun fileToBase64(file: File): String {

        var fileString = ""

        // Read the file and convert it into a Base64 string
        try {
            val inputStream = FileInputStream(file)
            val buffer = ByteArray(8192) // 8k buffer
            val baos = ByteArrayOutputStream()

            var len = -1
            try {
                do {
                    len = inputStream.read(buffer)
                    if (len != -1) {
                        baos.write(buffer, 0, len)
                    }
                } while (len != -1)
            } finally {
                inputStream.close()
            }

            val bytes = baos.toByteArray()

            baos.close()

            // Base64.DEFAULT puts line breaks into the output, so a caller needing a single-line
            // string must strip them.
            fileString = Base64.encodeToString(bytes, Base64.DEFAULT)
        } catch (e: IOException) {
            // A missing file also lands here, because FileNotFoundException is an IOException.
            log.i("Failed to convert file to Base64.")
        }

        return fileString
    }

}
