package com.cysadex.vm.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle

import com.cysadex.common.frontend.AccessionDialogFragment
import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger

/**
 * Dialog fragment to confirm single message deletion.
 *
 * Confirming the dialog calls into the parent fragment (should be an
 * InboxListFragment) to perform the actual deletion.
 */
class ConfirmDeleteDialogFragment : AccessionDialogFragment() {

    /**
     * Read from the arguments that newInstance sets, so it survives the fragment being re-created.
     */
    private var messageId: Long = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        messageId = arguments!!.getLong("messageId")
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.menu_delete)
        builder.setMessage(R.string.confirm_delete_msg)
        // The target fragment must be an InboxListFragment; otherwise the cast yields null and the
        // !! throws when OK is pressed.
        builder.setPositiveButton(R.string.global_OK)  { _, _ ->
            log.user("Confirmed deletion of single message")
            (targetFragment as? InboxListFragment)!!.deleteMsg(messageId)
        }
        // Cancel only logs; the dialog dismisses itself and nothing is deleted.
        builder.setNegativeButton(R.string.global_Cancel) { _, _ ->
            log.user("Cancelled deletion of single message")
        }
        return builder.create()
    }

    companion object {
        const val TAG = "ConfirmDeleteDialogFragment"
        val log = Logger(ConfirmDeleteDialogFragment::class.java)

        /**
         * Lets Java callers use ConfirmDeleteDialogFragment.newInstance(id).
         */
        @JvmStatic
        fun newInstance(messageId: Long) : ConfirmDeleteDialogFragment {
            val f = ConfirmDeleteDialogFragment()
            val args = Bundle(1)
            args.putLong("messageId", messageId)
            f.arguments = args
            return f
        }
    }
}
