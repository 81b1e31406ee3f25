/*
 * Tells the user that a chat address is invalid. On OK it opens AddNewChatAddressDialog with that
 * same address so the user can correct it. The address travels in the fragment arguments under the
 * key held in TAG: newInstance writes it and onCreateDialog reads it.
 */
package com.cysadex.contacts.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import com.cysadex.common.frontend.AccessionDialogFragment
import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger
import kotlin.jvm.JvmStatic

/* Dialog to display if the IM address is not valid, and offer the user the chance to change
 * the invalid address */

class InvalidChatAddressDialog : AccessionDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        // Throws if the arguments are missing, so the fragment must be built through newInstance.
        val chatAddress = arguments!!.getString(TAG)

        val dialog = AlertDialog.Builder(activity)
                .setTitle(R.string.chat_invalid_address)
                .setPositiveButton(android.R.string.ok) { di, _ ->
                    log.user("Dismiss invalid address popup")
                    // Dismisses this dialog before showing the replacement on the activity's
                    // support fragment manager.
                    di.dismiss()
                    val newAddressDialog = AddNewChatAddressDialog.newInstance(chatAddress)
                    newAddressDialog.show(activity!!.supportFragmentManager,
                            "AddNewChatAddressDialog")
                }.create()
        // Touching outside cancels the dialog without opening the edit dialog.
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }

    companion object {
        private val log = Logger(InvalidChatAddressDialog::class.java)
        /**
         * This is used as the argument key, not as a fragment tag.
         */
        private const val TAG = "chatAddress"

        /**
         * Create a fragment instance
         */
        @JvmStatic fun newInstance(address: String): InvalidChatAddressDialog {
            val args = Bundle(1)
            args.putString(TAG, address)

            val dialog = InvalidChatAddressDialog()
            dialog.arguments = args
            return dialog
        }
    }

}
