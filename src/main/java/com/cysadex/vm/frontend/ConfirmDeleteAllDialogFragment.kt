/*
 * Asks the user in an alert dialog to confirm deleting all messages. OK calls reallyDeleteAllMsgs
 * on the target fragment, and Cancel only logs.
 */
package com.cysadex.vm.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import com.cysadex.common.frontend.AccessionDialogFragment
import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger

/**
 * Dialog fragment to confirm all message deletion.
 *
 * Confirming the dialog calls into the parent fragment (should be an
 * InboxListFragment) to perform the actual deletion.
 */

class ConfirmDeleteAllDialogFragment : AccessionDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.menu_delete_all)
        builder.setMessage(R.string.confirm_delete_all)
        builder.setPositiveButton(R.string.global_OK)  { _, _ ->
            log.user("Confirmed deletion of all messages")
            (targetFragment as? InboxListFragment)!!.reallyDeleteAllMsgs()
        }
        builder.setNegativeButton(R.string.global_Cancel) { _, _ ->
            log.user("Cancelled deletion of all messages")
        }
        return builder.create()
    }

    companion object {
        const val TAG = "ConfirmDeleteAllDialog"
        val log = Logger(ConfirmDeleteAllDialogFragment::class.java)

        /**
         * Exposes newInstance as a static method for Java callers.
         */
        @JvmStatic
        fun newInstance() = ConfirmDeleteAllDialogFragment()
    }
}
