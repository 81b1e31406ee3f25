/*
 * Shows the failure message given to newInstance in an alert with an OK button. On dismissal it
 * tells the ChangePasswordDialog stored as its target fragment to clear and re-enable its password
 * boxes, so the user can try again.
 */
package com.cysadex.settings.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.cysadex.common.frontend.AccessionDialogFragment
import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger

/**
 * This dialog details the error encountered while changing your password
 */
class ChangePasswordFailedDialog : AccessionDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.change_password_failed_title)

        // The message comes from the arguments written by newInstance.
        return builder.setMessage(arguments!!.getString(ARG_MESSAGE))
            .setPositiveButton(R.string.global_OK) { dialog, id ->
                log.user("Pressed OK button")
            }.create()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        // The target must be a ChangePasswordDialog set through newInstance, otherwise the cast
        // gives null and !! throws. Clearing runs on any dismissal, whether by OK or by
        // cancelling.
        val parent = targetFragment as? ChangePasswordDialog
        parent!!.clearChangePassword()

        super.onDismiss(dialog)
    }

    companion object {

        private val ARG_MESSAGE = "message"
        private val log = Logger(ChangePasswordFailedDialog::class.java)

        fun newInstance(caller: Fragment, message: String): ChangePasswordFailedDialog {
            val fragment = ChangePasswordFailedDialog()
            val args = Bundle(1)
            args.putString(ARG_MESSAGE, message)
            fragment.arguments = args
            // This target link is how onDismiss reaches the caller.
            fragment.setTargetFragment(caller, 0)
            return fragment
        }
    }
}
