/*
 * Shows a one-button alert confirming that the security email changed. The title is fixed, and the
 * message passed to newInstance is kept in the fragment arguments, so it survives recreation.
 * ChangeSecurityEmailDialog shows it after the engine reports success.
 */
package com.cysadex.settings.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import com.cysadex.common.frontend.AccessionDialogFragment
import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger

/**
 * Alert Dialog informing user that their security email has been changed successfully.
 */
class ChangeSecurityEmailSuccessDialog : AccessionDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        // OK only logs the press; AlertDialog's default dismiss closes the dialog.
        return AlertDialog.Builder(activity)
            .setTitle(R.string.change_security_email_success_title)
            .setMessage(arguments!!.getString(ARG_MESSAGE))
            .setPositiveButton(
                R.string.global_OK
            ) { _, _ ->
                log.user("Pressed OK from successful security email change dialog")
            }
            .create()
    }

    companion object {
        private const val ARG_MESSAGE = "message"

        fun newInstance(message: String): ChangeSecurityEmailSuccessDialog {

            val dialog = ChangeSecurityEmailSuccessDialog()
            val args = Bundle(1)
            args.putString(ARG_MESSAGE, message)
            dialog.arguments = args
            return dialog
        }

        internal val log = Logger(ChangeSecurityEmailSuccessDialog::class.java)
    }
}
