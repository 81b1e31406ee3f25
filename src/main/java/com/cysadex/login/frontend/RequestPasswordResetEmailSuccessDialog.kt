/*
 * Builds a fixed alert dialog from string resources for a successful password reset email request.
 * newInstance takes no arguments because nothing in the dialog varies between instances.
 */
package com.cysadex.login.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import com.cysadex.common.frontend.AccessionDialogFragment
import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger

/**
 *  Dialog shown when a password reset email has been requested
 *  successfully. Pressing the button finishes the hosting activity.
 */
class RequestPasswordResetEmailSuccessDialog : AccessionDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        val builder = AlertDialog.Builder(activity)

        builder.setTitle(R.string.reset_password_via_email_success_title)
                .setMessage(R.string.reset_password_via_email_success_message)
                .setPositiveButton(R.string.return_to_login_button)
                { _, _ ->
                    log.user("Pressed OK from successful password reset dialog")
                    // activity is null after the fragment is detached, and in that case this
                    // throws instead of doing nothing.
                    activity?.finish() ?: throw NullPointerException()
                }

        return builder.create()
    }


    companion object {

        private val log = Logger(RequestPasswordResetEmailSuccessDialog::class.java)

        @JvmStatic
        fun newInstance(): RequestPasswordResetEmailSuccessDialog {
            return RequestPasswordResetEmailSuccessDialog()
        }
    }
}
