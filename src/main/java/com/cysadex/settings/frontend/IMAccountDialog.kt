/*
 * Asks the user to confirm removal of the IM account, showing a message supplied by the caller.
 * newInstance sets mailboxId on the field and puts the message in the arguments bundle, and
 * onCreateDialog reads both when it builds the dialog. Confirming logs the action and records
 * analytics, then deletes the account through IMUtils and tells the listener. It then clears
 * notifications for mailboxId and starts AccessionService with a logout action flagged for account
 * removal. Cancelling only logs.
 */
package com.cysadex.settings.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.frontend.AccessionDialogFragment
import com.cysadex.cp.Gamma.R
import com.cysadex.engine.AccessionService
import com.cysadex.im.IMNotification
import com.cysadex.im.IMUtils
import com.cysadex.log.Logger

class IMAccountDialog : AccessionDialogFragment() {
    interface Listener {
        fun onDeleteAccount()
    }

    var listener: Listener? = null
    /**
     * Stays 0 until newInstance sets it, and is used only to clear this mailbox's notifications.
     */
    var mailboxId: Long = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        // Captured once, so the builder, the deletion and the notification cleanup all use the
        // same Context, which may be null.
        val context: Context? = activity
        return AlertDialog.Builder(context).setTitle(R.string.settings_im_title)
            .setMessage(arguments!!.getString("message"))
            .setPositiveButton(R.string.im_delete_button)
            { _: DialogInterface?, _: Int ->
                log.user("Delete IM address")
                AnalyticsAgent.logEvent("IM delete account")
                IMUtils.deleteAccount(context)
                // The listener runs after the account is deleted and before the logout service
                // starts; a null listener is skipped.
                listener?.onDeleteAccount()
                IMNotification(context, mailboxId).clearAllNotifications()
                // activity!! throws if the fragment is no longer attached when the button is
                // pressed.
                activity!!.startService(Intent(context, AccessionService::class.java)
                    .setAction("com.cysadex.cp.Gamma.im.action.LOGOUT")
                    .putExtra("user signed out", true)
                    .putExtra("remove account", true))
            }
            .setNegativeButton(R.string.global_Cancel)
            { _: DialogInterface?, _: Int ->
                log.user("Cancelling having viewed IM address")
            }
            .create()
    }


    companion object {
        @JvmStatic
        fun newInstance(message: String, mailboxId: Long) : IMAccountDialog {
            val dialog = IMAccountDialog()
            dialog.mailboxId = mailboxId
            val args = Bundle()
            args.putString("message", message)
            dialog.arguments = args
            return dialog
        }

        private val log = Logger(IMAccountDialog::class.java)
    }
}
