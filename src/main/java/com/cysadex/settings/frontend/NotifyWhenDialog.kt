/*
 * Single-choice picker for a NotifyWhen value. newInstance stores the enum ordinal and the
 * transcription flag in arguments. onCreateDialog turns the ordinal back into the enum, then uses
 * getIndex and notifyWhenForIndex with the same flag to convert between the enum and list
 * positions, because that flag changes which options are listed. Tapping an option reports it and
 * closes the dialog; there is no OK button.
 */
package com.cysadex.settings.frontend

import android.app.Dialog
import android.os.Bundle

import com.cysadex.cp.Gamma.R
import com.cysadex.settings.NotifyWhen

class NotifyWhenDialog : SettingsDialog() {
    interface Listener {
        fun onNotifyWhenSelected(notifyWhen: NotifyWhen)
    }

    var listener: Listener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        val showTranscriptions = arguments!!.getBoolean("showTranscriptions")
        // Ordinal lookup only works while the enum's declaration order stays the same between
        // saving and reading the arguments.
        val notifyWhen = NotifyWhen.values()[arguments!!.getInt("notifyWhen")]
        val options = NotifyWhen.getStrings(activity!!, showTranscriptions)

        return createDialogBuilder()
            .setTitle(R.string.settings_notifywhen_title)
            .setSingleChoiceItems(options, notifyWhen.getIndex(showTranscriptions))
            { _, which ->
                listener?.onNotifyWhenSelected(NotifyWhen.notifyWhenForIndex(which, showTranscriptions))
                // Dismissing on tap makes each selection final and reports it once.
                dismiss()
            }
            .create()
    }

    override fun getAnalyticValue(): String {
        return "Notify me when"
    }

    companion object {
        @JvmStatic
        fun newInstance(showTranscriptions : Boolean, notifyWhen: NotifyWhen) : NotifyWhenDialog {
            val dialog = NotifyWhenDialog()
            val args = Bundle(2)
            args.putBoolean("showTranscriptions", showTranscriptions)
            // The ordinal is stored instead of the enum because the Bundle holds it as a plain
            // int.
            args.putInt("notifyWhen", notifyWhen.ordinal)
            dialog.arguments = args
            return dialog
        }
    }
}
