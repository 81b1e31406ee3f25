package com.cysadex.settings.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger

/**
 * This builds upon SettingsDialog, adding a single selection option to the dialog.
 *
 * It takes two arguments:
 *  - an int selectedIndex, which is initially chosen (with a negative number the last is chosen
 *      - i.e. this can be the list size)
 *  - a list of strings items to display forming the list of available call back numbers
 * The result of dialog selection is passed to the Listener.
 */
class ChooseCallbackNumberDialog : SettingsDialog() {

    interface Listener {
        fun onCallFromSelected(item: Int)
    }

    var listener: Listener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)

        // Arguments are required here, so instances must be created through newInstance.
        var selected = arguments!!.getInt(SELECTED_INDEX)
        val items = arguments!!.getStringArray(ITEMS)
        // A negative index selects the last item, so -1 with 3 items selects index 2. With no
        // items it stays -1, which leaves nothing checked.
        if (selected < 0) {
            selected = items!!.size - 1
        }
        return createDialogBuilder()
                .setTitle(getString(R.string.default_callback_number))
                .setSingleChoiceItems(items, selected, DialogInterface.OnClickListener {
                    _, which ->
                    log.user("Clicked on callback number: ${items!![which]}")
                    // which is the position in items. With no listener, a choice only dismisses
                    // the dialog.
                    listener?.onCallFromSelected(which)
                    dismiss()
                })
                .create()
     }

    override fun getAnalyticValue() = "Outgoing CTD with"

    companion object {
        private const val SELECTED_INDEX = "selectedIndex"
        private const val ITEMS = "items"

        private val log = Logger(ChooseCallbackNumberDialog::class.java)

        @JvmStatic
        fun newInstance(selectedIndex: Int, items: List<String>): ChooseCallbackNumberDialog {
            // The values go into the arguments Bundle so they survive the fragment being
            // recreated.
            val args = Bundle(2)
            args.putInt(SELECTED_INDEX, selectedIndex)
            args.putStringArray(ITEMS, items.toTypedArray())
            val fragment = ChooseCallbackNumberDialog()
            fragment.arguments = args
            return fragment
        }
    }
}
