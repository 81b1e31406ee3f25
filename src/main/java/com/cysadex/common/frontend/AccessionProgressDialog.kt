/*
 * Shows a "please wait" ProgressDialog as a fragment that the user cannot dismiss, so it stays up
 * until code dismisses it; create() simply returns a new instance.
 */
package com.cysadex.common.frontend

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle

import com.cysadex.cp.Gamma.R

import kotlin.jvm.JvmStatic

/**
 * A dialog fragment which shows a non-cancelable [ProgressDialog] with a
 * "please wait" message.
 */
class AccessionProgressDialog: AccessionDialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Called for its logging side effect only; the dialog it returns is discarded in favour of
        // the one built below.
        super.onCreateDialog(savedInstanceState)
        val dialog = ProgressDialog(activity)
        dialog.setMessage(getString(R.string.please_wait))
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    companion object {
        @JvmStatic
        fun create(): AccessionProgressDialog {
            return AccessionProgressDialog()
        }
    }
}
