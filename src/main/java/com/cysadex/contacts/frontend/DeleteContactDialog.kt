/*
 * Shows a confirmation dialog for deleting a contact and carries out the deletion when the user
 * confirms. In the fragment path, newInstance stores the lookup URI and mailbox number in the
 * arguments, and onCreateDialog reads them back. buildDialog can also be called directly. Passing
 * a jid switches it to the chat strings and to deletion through IMUtils. Cancelling by button or
 * by back logs the same Cancelled analytics event.
 */
package com.cysadex.contacts.frontend

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.frontend.AccessionDialogFragment
import com.cysadex.contacts.ContactEditUtils
import com.cysadex.cp.Gamma.R
import com.cysadex.im.ChatConnectionResult
import com.cysadex.im.IMUtils
import com.cysadex.log.Logger
import kotlin.jvm.JvmStatic
import org.koin.core.KoinComponent
import org.koin.core.get

/**
 * Dialog fragment showing a confirmation dialog for deleting a contact.
 */
class DeleteContactDialog : AccessionDialogFragment() {

    /**
     * On creation, display the dialog with text, title and buttons.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        // Uses !! because the fragment is expected to come from newInstance, which sets both keys.
        // A fragment without arguments throws here.
        val lookupUri = arguments!!.getParcelable<Uri>("uri")
        val mailboxNumber = arguments!!.getString("mailboxNumber")
        // Passes null for activity and jid, so the dialog takes the address-book path and never
        // finishes an activity itself.
        return buildDialog(activity, lookupUri, mailboxNumber, null, null)
    }

    /**
     * If the popup is dismissed without the cancel/confirm buttons being pressed, just cancel
     * the delete.
     */
    override fun onCancel(dialog: DialogInterface?) {
        log.user("Dismiss delete contact dialog via back button")
        AnalyticsAgent.logEvent("Contact deleting", "Action completed", "Cancelled")
    }

    /**
     * Implements KoinComponent so the confirm handler can fetch ContactEditUtils with get() at
     * click time.
     */
    companion object : KoinComponent {
        private val log = Logger(DeleteContactDialog::class.java)

        @JvmStatic fun newInstance(lookupUri: Uri, mailboxNumber: String): DeleteContactDialog {
            val fragment = DeleteContactDialog()

            // The capacity of 2 matches the two keys stored below.
            val args = Bundle(2)
            args.putParcelable("uri", lookupUri)
            args.putString("mailboxNumber", mailboxNumber)
            fragment.arguments = args

            return fragment
        }

        /**
         * context is used only when activity is null. A non-null jid selects chat mode, and that
         * mode requires a non-null activity because the confirm handler dereferences it with !!.
         */
        @JvmStatic fun buildDialog(
                context: Context?,
                contactLookupUri: Uri?,
                mailboxNumber: String?,
                activity: Activity?,
                jid: String?): AlertDialog {

            val isChat = (jid != null)
            // For example, a non-null jid picks the im_ title and message, and a null jid picks
            // the plain contacts strings.
            val titleString = if(isChat) R.string.im_contacts_delete_contact else R.string.contacts_delete_contact
            val messageString = if(isChat) R.string.im_contacts_confirm_delete else R.string.contacts_confirm_delete

            return AlertDialog.Builder(activity ?: context)
                    .setTitle(titleString)
                    .setMessage(messageString)
                    .setNegativeButton(R.string.global_Cancel) { _, _ ->
                        log.user("Cancelled deletion of contact: ${contactLookupUri ?: jid}")
                        AnalyticsAgent.logEvent("Contact deleting", "Action completed", "Cancelled")
                    }
                    .setPositiveButton(R.string.global_OK) { _, _ ->
                        log.user("Confirmed delete: ${contactLookupUri ?: jid}")
                        if (isChat) {
                            // Handler() binds to the looper of the thread running the click
                            // handler, so onReceiveResult is delivered on that thread.
                            val resultReceiver = object : ResultReceiver(Handler()) {
                                override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
                                    // resultCode is read as an ordinal of ChatConnectionResult.
                                    // The activity is finished only when that result reports
                                    // success.
                                    val connectionResult = ChatConnectionResult.values()[resultCode]
                                    if (connectionResult.isSuccess()) {
                                        activity!!.finish()
                                    }
                                }
                            }
                            IMUtils.deleteContact(activity!!, jid, resultReceiver)
                        } else {
                            // Any exception from the deletion is logged and swallowed. In that
                            // case the Completed log and event are skipped, but the activity is
                            // still finished below.
                            try {
                                val contactEditUtils: ContactEditUtils = get()

                                contactEditUtils.deleteContact(contactLookupUri, mailboxNumber)
                                log.user("Contact deleted")
                                AnalyticsAgent.logEvent("Contact deleting", "Action completed", "Completed")
                            } catch (e: Exception) {
                                log.exception("Exception deleting contact", e)
                            }
                            // Runs whether or not the deletion threw. With a null activity, as
                            // from onCreateDialog, only the dialog closes.
                            if (activity != null) {
                                log.v("Finishing activity after deletion")
                                activity.finish()
                            }
                        }
                    }
                    .create()
        }
    }
}
