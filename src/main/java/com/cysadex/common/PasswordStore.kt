/*
 * Keeps the SIP and CommPortal passwords as plain text, each in its own app-private file named by
 * a constant below. The public methods log a message and then pass that file name to the private
 * store, retrieve and clear helpers. Storing deletes the old file and then writes the new bytes.
 * Reading returns an empty string if the file is missing, empty or unreadable, and write errors
 * are only logged.
 */
package com.cysadex.common

import android.content.Context

import com.cysadex.global.App
import com.cysadex.log.Logger

import java.io.BufferedReader
import java.io.FileNotFoundException
import java.io.InputStreamReader
import kotlin.io.use

/**
 * Store user password in Android application. The passwords stored here are unencrypted,
 * clear text, but they are stored in the application's private data area.
 */
object PasswordStore {
    private val log = Logger(PasswordStore::class.java)

    /**
     * These values are also the file names. Renaming one leaves any password saved earlier
     * unreadable under the new name.
     */
    private const val SIP_PASSWORD = "sippassword"
    private const val COMMPORTAL_PASSWORD = "commppassword"

    @JvmStatic
    fun storeSipPassword(password: String) {
        log.d("Storing SIP password")
        storePassword(password, SIP_PASSWORD)
    }

    @JvmStatic
    fun retrieveSipPassword(): String {
        log.d("Retrieving SIP password")
        return retrievePassword(SIP_PASSWORD)
    }

    @JvmStatic
    fun storeCommPortalPassword(password: String) {
        log.d("Storing CommPortal password")
        storePassword(password, COMMPORTAL_PASSWORD)
    }

    @JvmStatic
    fun retrieveCommPortalPassword(): String {
        log.d("Retrieved CommPortal password")
        return retrievePassword(COMMPORTAL_PASSWORD)
    }

    @JvmStatic
    fun clearCommPortalPassword() {
        log.d("Clear CommPortal password")
        clearPassword(COMMPORTAL_PASSWORD)
    }

    private fun storePassword(password: String, filename: String) {
        // Clear old password first
        clearPassword(filename)

        try {
            App.context.openFileOutput(filename, Context.MODE_PRIVATE).use { stream ->
                stream.write(password.toByteArray())
            }
        } catch (exception: Exception) {
            log.e("Error writing password $exception")
        }
    }

    private fun retrievePassword(filename : String) : String {
        var password = ""
        try {
            App.context.openFileInput(filename).use { stream ->
                BufferedReader(InputStreamReader(stream)).use { reader ->
                    val passwordLine = reader.readLine()
                    // Only the first line is read, so a stored password containing a newline comes
                    // back cut short.
                    if (!passwordLine.isNullOrEmpty()) {
                        password = passwordLine
                    }
                    else {
                        log.w("File $filename is empty")
                    }
                }
            }
        } catch (exception: FileNotFoundException) {
            log.i("No saved password found $exception")
        } catch (exception: Exception) {
            log.e("Unable to read saved password $exception")
        }

        // Callers cannot tell "nothing saved" apart from a read error, because both return "".
        return password
    }

    private fun clearPassword(filename: String) {
        // The Boolean returned by deleteFile is ignored, so clearing a password that was never
        // saved does nothing.
        App.context.deleteFile(filename)
    }
}
