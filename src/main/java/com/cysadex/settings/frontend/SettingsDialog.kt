/*
 * Base for settings dialogs that builds an AlertDialog with the radio-button theme and a Cancel
 * button. It logs a "Cancelled" analytics event with the subclass's getAnalyticValue() when the
 * user taps Cancel, presses back or touches outside the dialog.
 */
package com.cysadex.settings.frontend

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.ContextThemeWrapper

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.frontend.AccessionDialogFragment
import com.cysadex.cp.Gamma.R

/**
 * Standard dialog to deal with user settings changes
 */
abstract class SettingsDialog : AccessionDialogFragment() {

    protected fun createDialogBuilder(): AlertDialog.Builder {
        return AlertDialog.Builder(ContextThemeWrapper(activity, R.style.dialogRadioButtons))
                .setNegativeButton(R.string.global_Cancel) { _, _ -> cancelAnalytic() }
    }

    private fun cancelAnalytic() {
        AnalyticsAgent.logEvent (
                "Setting changed",
                "Setting changed",
                getAnalyticValue(),
                "Cancelled",
                "Cancelled"
        )
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        // The Cancel button dismisses rather than cancels the dialog, so this handler and the
        // button handler never both log for one action.
        cancelAnalytic()
    }

    protected abstract fun getAnalyticValue(): String
}
