/*
 * Shows the success message given to newInstance in an alert with an OK button. When dismissed, it
 * clears the password boxes of the ChangePasswordDialog stored as its target fragment and then
 * dismisses that dialog too, ending the password change flow.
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
 * The dialog which congratulates you when you've successfully changed your password
 */
class ChangePasswordSuccessDialog : AccessionDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.change_password_success_title)

        // The message comes from the arguments written by newInstance.
        return builder.setMessage(arguments!!.getString(ARG_MESSAGE))
            .setPositiveButton(R.string.global_OK) { dialog, id ->
                log.user("Pressed OK from successful password change dialog")
            }.create()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        val parent = targetFragment as? ChangePasswordDialog
        // Clears the entered passwords before the parent is closed; the target must be a
        // ChangePasswordDialog, otherwise the !! throws.
        parent!!.clearChangePassword()

        super.onDismiss(dialog)

        // The password has been changed, so also dismiss the dialog that spawned this one
        targetFragment.let {
            val parent = targetFragment as? ChangePasswordDialog
            // dismissAllowingStateLoss lets the parent close even after its state has been saved,
            // where a plain dismiss would throw.
            parent!!.dismissAllowingStateLoss()
        }
    }

    companion object {

        private val ARG_MESSAGE = "message"
        private val log = Logger(ChangePasswordSuccessDialog::class.java)

        fun newInstance(caller: Fragment, message: String): ChangePasswordSuccessDialog {
            val fragment = ChangePasswordSuccessDialog()
            val args = Bundle(1)
            args.putString(ARG_MESSAGE, message)
            fragment.arguments = args
            // This target link is how onDismiss reaches the ChangePasswordDialog that opened this
            // one.
            fragment.setTargetFragment(caller, 0)
            return fragment
        }
    }
}
