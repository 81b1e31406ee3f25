/*
 * Shows an alert reporting a failed security email change, using a title resource id and message
 * text taken from the fragment arguments. The one-argument newInstance applies the default failure
 * title, and the two-argument one takes a custom title, which ChangeSecurityEmailDialog uses for
 * the in-use error. OK only logs the press, and AlertDialog's default behaviour closes the dialog.
 */
package com.cysadex.settings.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import com.cysadex.common.frontend.AccessionDialogFragment
import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger

class ChangeSecurityEmailFailedDialog : AccessionDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        // arguments!! throws if the fragment was created without one of the newInstance factories.
        return AlertDialog.Builder(activity)
                .setTitle(arguments!!.getInt(ARG_TITLE))
                .setMessage(arguments!!.getString(ARG_MESSAGE))
                .setPositiveButton(
                        R.string.global_OK
                ) { _, _ -> ChangeSecurityEmailFailedDialog.log.user("Pressed OK button") }
                .create()
    }

    companion object {
        private const val ARG_TITLE = "title"
        private const val ARG_MESSAGE = "message"

        fun newInstance(message: String): ChangeSecurityEmailFailedDialog {

            val dialog = ChangeSecurityEmailFailedDialog()
            val args = Bundle()
            args.putInt(ARG_TITLE, R.string.change_security_email_failed_title)
            args.putString(ARG_MESSAGE, message)
            dialog.arguments = args
            return dialog
        }

        fun newInstance(title: Int, message: String): ChangeSecurityEmailFailedDialog {
            val dialog = ChangeSecurityEmailFailedDialog()
            val args = Bundle()
            args.putInt(ARG_TITLE, title)
            args.putString(ARG_MESSAGE, message)
            dialog.arguments = args
            return dialog
        }

        internal val log = Logger(ChangeSecurityEmailFailedDialog::class.java)
    }
}
