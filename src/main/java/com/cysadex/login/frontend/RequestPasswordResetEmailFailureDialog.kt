/*
 * Builds an alert dialog whose title and message are string resource ids. newInstance stores these
 * ids in the fragment's arguments bundle, and onCreateDialog reads them back. Pressing the single
 * button only logs the press, and the dialog then closes.
 */
package com.cysadex.login.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import com.cysadex.common.frontend.AccessionDialogFragment
import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger

class RequestPasswordResetEmailFailureDialog : AccessionDialogFragment() {


    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        val builder = AlertDialog.Builder(activity)

        // Bundle.getInt returns 0 for a missing key, so this throw is reached only when arguments
        // itself is null.
        val title = arguments?.getInt(ARG_TITLE_ID) ?:
                throw NullPointerException()

        val message = arguments?.getInt(ARG_MESSAGE_ID) ?:
                throw NullPointerException()

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.try_again_button)
                { _, _ ->
                    log.user("Pressed OK from failed password reset dialog")
                }

        return builder.create()
    }

    companion object {
        private const val ARG_TITLE_ID = "titleid"
        private const val ARG_MESSAGE_ID = "messageid"

        internal val log = Logger(RequestPasswordResetEmailFailureDialog::class.java)

        @JvmStatic
        fun newInstance(titleId: Int,
                        messageId: Int): RequestPasswordResetEmailFailureDialog {
            val dialogFragment = RequestPasswordResetEmailFailureDialog()
            val args = Bundle()

            args.putInt(ARG_TITLE_ID, titleId)
            args.putInt(ARG_MESSAGE_ID, messageId)

            // Values in arguments survive fragment re-creation, so onCreateDialog can still find
            // both ids later.
            dialogFragment.arguments = args

            return dialogFragment
        }
    }
}
