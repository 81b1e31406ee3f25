package com.cysadex.settings.frontend

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import com.cysadex.common.ErrorReport
import com.cysadex.log.Logger
import java.io.IOException

/**
 * Writes the device log and finishes with a result code.
 */
class GetLogActivity : Activity() {

    private var handler: Handler? = null

    private lateinit var runnable: Runnable

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handler = Handler()
        runnable = Runnable {
            log.w("Logger hung")
            setResult(RESULT_CANCELED)
            handler = null
            finish()
        }
        // This runnable runs on this thread's looper, so it cannot fire before onCreate returns.
        // Since onDestroy removes it, it fires only if destruction takes longer than TIMEOUT_MS.
        handler!!.postDelayed(runnable, TIMEOUT_MS)
        try {
            ErrorReport.writeDeviceLog(this)
            setResult(RESULT_OK)
        } catch (e: IOException) {
            log.w("Failed to write logs to file")
            setResult(RESULT_CANCELED)
        }

        // The result is always set before finish, so the caller gets RESULT_OK or RESULT_CANCELED.
        finish()
    }

    override fun onBackPressed() {
        log.user("Clicked Back")
        setResult(RESULT_CANCELED)
        super.onBackPressed()
    }

    override fun onDestroy() {
        // handler is null if the timeout already fired, so there is nothing left to remove.
        if (handler != null) {
            // This will remove any pending messages or runnables with this
            // runnable instance
            handler!!.removeCallbacks(runnable)
            handler = null
        }
        super.onDestroy()
    }

    companion object {

        private val log = Logger(GetLogActivity::class.java)

        /**
         * The number of milliseconds to wait on the logging running,
         * before finishing the activity
         */
        private const val TIMEOUT_MS = 13370L
    }
}
