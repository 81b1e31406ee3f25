package com.cysadex.util.frontend

import android.content.Context
import android.widget.Toast

import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger

object TrialUtils {
    private val log = Logger(TrialUtils::class.java)

    /**
     * Display a toast with the trial version message.
     *
     * @param context the Context to use when showing the toast.
     */
    @JvmStatic
    fun showToastMessage(context: Context) {
        log.d("showToastMessage")
        // The text is resolved through the given context, so it follows that context's locale.
        val warningText = context.getString(R.string.trial_version_toast)
        // LENGTH_LONG is the longer of the two standard toast durations.
        val warning = Toast.makeText(context, warningText, Toast.LENGTH_LONG)
        warning.show()
    }
}
