/*
 * Shows a settings dialog with three password boxes (old, new and confirm new), checks the entries
 * locally and hands accepted ones to a Listener, which reports the outcome back through this
 * class's KickCallback methods onSuccess and onFailure. Pressing OK, or Enter in the confirmation
 * box, runs doChangePassword, which disables the boxes and buttons while a change is in progress.
 * A local check failure or a later onFailure shows ChangePasswordFailedDialog, and onSuccess shows
 * ChangePasswordSuccessDialog. Both get this dialog as their target fragment and call
 * clearChangePassword when dismissed, which wipes the boxes and re-enables them. The numeric flag
 * must reach the fragment arguments through newInstance before onCreateDialog runs.
 */
package com.cysadex.settings.frontend

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Typeface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText

import androidx.core.content.ContextCompat

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.cp.Gamma.R
import com.cysadex.engine.KickData.KickCallback
import com.cysadex.log.Logger
import com.cysadex.login.expiration.PasswordExpirationNotification
import com.cysadex.util.ChangePasswordUtils

/**
 * Dialog for changing your password from inside Settings.
 */
class ChangePasswordDialog : SettingsDialog(), KickCallback {

    /**
     * Assigned in onCreateDialog from the inflated layout, so reading them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var oldPasswordBox: EditText
    private lateinit var newPasswordBox1: EditText
    private lateinit var newPasswordBox2: EditText

    /**
     * Receives the checked passwords; when null, doChangePassword passes nothing on after a
     * successful local check.
     */
    var listener: Listener? = null

    /**
     * A true return means the request was taken on and the outcome will arrive through the
     * callback; false makes doChangePassword re-enable the inputs and log a server rejection.
     */
    interface Listener {
        /**
         * The entered passwords have passed the local checks and are passed here for changing.
         * This may return before then, but will eventually report the outcome through the callback
         */
        fun onChangePassword(oldPassword: String, newPassword: String, callback: KickCallback): Boolean
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        log.user("Close and clear change password dialog via back button")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        // Read from the arguments written by newInstance; a fragment created without arguments
        // makes the !! throw.
        val numeric: Boolean = arguments!!.getBoolean(NUMERIC)

        val activity = activity!!
        val factory = ContextCompat.getSystemService(activity, LayoutInflater::class.java)!!
        // Inflated with no parent because the AlertDialog attaches the view itself through
        // setView.
        val view = factory.inflate(R.layout.change_password_dialog, null)
        oldPasswordBox = view.findViewById<EditText>(R.id.old_password_entry_box)
        newPasswordBox1 = view.findViewById<EditText>(R.id.new_password_entry_box_1)
        newPasswordBox2 = view.findViewById<EditText>(R.id.new_password_entry_box_2)

        // The empty click handler only makes the builder create the OK button. The real listener
        // is installed in onShow, because a handler given here would let AlertDialog dismiss the
        // dialog after every click, even when the passwords are rejected.
        val builder = createDialogBuilder()
            .setTitle(getString(R.string.change_password_title))
            .setView(view)
            .setPositiveButton(R.string.global_OK) { dialog, id -> }

        // Forces the default typeface on all three boxes, replacing any typeface the layout or a
        // password input type would give them.
        oldPasswordBox.typeface = Typeface.DEFAULT
        newPasswordBox1.typeface = Typeface.DEFAULT
        newPasswordBox2.typeface = Typeface.DEFAULT

        // makeBoxNumeric is applied to each box only when the numeric flag was true.
        if (numeric) {
            ChangePasswordUtils.makeBoxNumeric(oldPasswordBox)
            ChangePasswordUtils.makeBoxNumeric(newPasswordBox1)
            ChangePasswordUtils.makeBoxNumeric(newPasswordBox2)
        }

        val dialog = builder.create()

        // The dialog's buttons can be fetched with getButton only once it is shown, so the
        // listeners that need them are attached here.
        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(di: DialogInterface) {
                val positive_button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                positive_button.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        doChangePassword()
                    }
                })


                // Detect enter key being pressed in the new password confirmation box
                val new_password_box2 = dialog.findViewById<EditText>(R.id.new_password_entry_box_2)
                new_password_box2.setOnKeyListener(object : View.OnKeyListener {
                    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
                        // One press delivers both a down and an up event; acting only on
                        // ACTION_DOWN submits once per Enter press.
                        if (event.action != KeyEvent.ACTION_DOWN) {
                            // Ignore anything that isn't an actual keypress
                            return false
                        }
                        val keycode = event.keyCode
                        if (keycode == KeyEvent.KEYCODE_ENTER) {
                            // Same as hitting positive button
                            doChangePassword()
                            // Returning true consumes the Enter key so the box does not handle it
                            // as well.
                            return true
                        }
                        return false
                    }
                })
            }
        })

        return dialog
    }

    /**
     * Check the supplied passwords and, if they're ok, pass them on to the listener
     */
    internal fun doChangePassword() {
        log.d("doChangePassword")
        // Disabled before checking. The local failure path re-enables when
        // ChangePasswordFailedDialog is dismissed and calls clearChangePassword, and a false
        // return from the listener re-enables directly below.
        setChangePasswordEnabled(false)

        val old_password = oldPasswordBox.text.toString()
        val new_password_1 = newPasswordBox1.text.toString()
        val new_password_2 = newPasswordBox2.text.toString()

        // checkPasswords yields 0 when the entries pass, otherwise a string resource id; getString
        // turns that id into the text shown in the failure dialog and sent with the analytics
        // event.
        val error_code = ChangePasswordUtils.checkPasswords(old_password, new_password_1, new_password_2)


        if (error_code != 0) {
            val failureReason = getString(error_code)
            onFailure(failureReason)
            AnalyticsAgent.logEvent(
                "Setting password", "Password change succeeded?", false, "Failure reason", failureReason)
        } else {
            log.d("doChangePassword checked OK - passing to engine")
            // This dialog is passed as the callback, so the listener's later onSuccess or
            // onFailure lands in the methods below.
            listener?.let { l ->
                if (l.onChangePassword(old_password, new_password_1, this)) {
                    AnalyticsAgent.logEvent("Setting password", "Password change succeeded?", true)
                } else {
                    setChangePasswordEnabled(true)
                    AnalyticsAgent.logEvent(
                        "Setting password", "Password change succeeded?", false,
                        "Failure reason", "Server rejected"
                    )
                }
            }
        }
    }

    /**
     * Label reported for this dialog, overriding the SettingsDialog method.
     */
    override fun getAnalyticValue(): String {
        return "Password"
    }

    override fun onSuccess() {
        log.d("onChangePasswordSuccess")

        // If the fragment is already detached there is no activity to show anything on, so the
        // result is dropped and the expiration notification is not cleared.
        val activity = activity ?: return
        // runOnUiThread lets the callback be invoked from any thread. isAdded is checked again
        // inside because the fragment can detach before the runnable runs, and getString and
        // fragmentManager need an attached fragment.
        activity.runOnUiThread(Runnable {
            if (!isAdded) return@Runnable
            // Put up a modal success dialog
            val successText = getString(R.string.change_password_success)
            // Passing this as caller makes it the success dialog's target, which that dialog uses
            // on dismiss to clear and close this one.
            val fragment = ChangePasswordSuccessDialog.newInstance(this, successText)
            fragment.show(fragmentManager, "successDialog")
        })

        // Clears the password expiration notification. This runs straight away rather than inside
        // the UI runnable.
        PasswordExpirationNotification(activity).clear()
    }

    override fun onFailure(errorString: String?) {
        log.d("onChangePasswordFailure " + errorString)

        // Same detach handling as onSuccess: with no activity the failure is not shown and the
        // boxes stay as they are.
        val activity = activity ?: return
        activity.runOnUiThread(Runnable {
            if (!isAdded) return@Runnable
            // A null errorString becomes an empty message.
            val fragment = ChangePasswordFailedDialog.newInstance(
                this,
                errorString ?: ""
            )
            fragment.show(fragmentManager, "changepwdfailed")
        })
    }

    // Utility functions

    private fun setChangePasswordEnabled(enable: Boolean) {
        log.d("setChangePasswordEnabled")

        //Disable/enable EditText boxes that can be used to change password
        oldPasswordBox.isEnabled = enable
        newPasswordBox1.isEnabled = enable
        newPasswordBox2.isEnabled = enable

        //Disable/enable buttons on dialog used to change password
        val dialog = dialog
        // dialog is typed as the base Dialog, so it is type-checked before the AlertDialog button
        // lookups.
        if (dialog is AlertDialog) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = enable
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = enable
        }
    }

    // Interface to allow subsidiary dialogs to clear entered passwords from this dialog

    fun clearChangePassword() {
        // Called by the failed and success dialogs when they are dismissed. It empties all three
        // boxes, returns focus to the old password box and re-enables input, undoing the disabling
        // done in doChangePassword.
        log.d("clearChangePassword")

        //Clear the EditText boxes
        oldPasswordBox.setText("")
        newPasswordBox1.setText("")
        newPasswordBox2.setText("")
        oldPasswordBox.requestFocus()

        setChangePasswordEnabled(true)
    }

    companion object {
        private const val NUMERIC = "numeric"
        private val log = Logger(ChangePasswordDialog::class.java)

        @JvmStatic
        fun newInstance(numeric: Boolean): ChangePasswordDialog {
            // The numeric flag travels in the fragment arguments so it survives the fragment being
            // recreated, and onCreateDialog reads it back from there.
            val fragment = ChangePasswordDialog()
            val args = Bundle(1)
            args.putBoolean(NUMERIC, numeric)
            fragment.arguments = args
            return fragment
        }
    }
}
