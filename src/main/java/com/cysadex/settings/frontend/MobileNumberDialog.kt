/*
 * Dialog for editing the mobile number kept in Constants under "mobilenumber". The entry box is
 * prefilled with the stored value, or empty if none is stored. OK logs the change, records
 * analytics, stores the text exactly as typed with no validation, and then passes it to the
 * listener. No negative button is set.
 */
package com.cysadex.settings.frontend

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText

import androidx.core.content.getSystemService

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.Constants
import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger

class MobileNumberDialog : SettingsDialog() {
    interface Listener {
        fun onNumberEntered(number: String)
    }

    var listener: Listener? = null

    /**
     * The layout is inflated with a null parent because the dialog supplies its own container, and
     * the lint warning for that is suppressed.
     */
    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        // activity!! and inflater!! throw if the fragment is detached or the service lookup
        // returns null.
        val inflater = activity!!.getSystemService<LayoutInflater>()

        val v = inflater!!.inflate(R.layout.change_mobile_number_dialog, null)
        val idText = v.findViewById<EditText>(R.id.mobile_number_entry_box)
        idText.setText(Constants.getString(activity, "mobilenumber", ""))

        return createDialogBuilder().setTitle(getString(R.string.change_mobile_number_title)).setView(v)
            .setPositiveButton(R.string.global_OK)
            { _: DialogInterface?, _: Int ->
                val newNumber = idText.text.toString()
                log.user("Changed mobile number to '$newNumber'")
                AnalyticsAgent.logEvent("Setting changed", "Setting changed", "Mobile number")
                // The number is saved before the listener runs, so a listener that reads Constants
                // sees the new number.
                Constants.putString(activity, "mobilenumber", newNumber)
                listener?.onNumberEntered(newNumber)
            }
            .create()
    }

    /**
     * Same label as the analytics event logged in the OK handler.
     */
    override fun getAnalyticValue(): String {
        return "Mobile number"
    }

    companion object {
        private val log = Logger(MobileNumberDialog::class.java)
    }
}
