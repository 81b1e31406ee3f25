/*
 * Shows a settings dialog where the user edits a security email address and, when the server
 * supports it, ticks a checkbox allowing login by email. newInstance stores the current address
 * and flags in the fragment arguments, and onCreateDialog reads them to prefill the views.
 * Pressing OK runs doChangeSecurityEmail, which disables the controls, validates the address and
 * hands it to the Listener with this dialog as the KickCallback. The engine then reports through
 * onSuccess or onFailure, which move to the UI thread to show a success or failure dialog; a
 * failure or a refused request re-enables the controls.
 */
package com.cysadex.settings.frontend

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.BrandingUtils
import com.cysadex.common.Constants
import com.cysadex.common.EmailAddressUtils
import com.cysadex.cp.Gamma.R
import com.cysadex.engine.CommPortalVersion
import com.cysadex.engine.KickData
import com.cysadex.log.Logger
import kotlin.jvm.JvmStatic
import org.koin.core.KoinComponent

/**
 * Dialog to change security email address.
 */
class ChangeSecurityEmailDialog : SettingsDialog(), KickData.KickCallback, KoinComponent {

    /**
     * Bound from the inflated layout in onCreateDialog, so doChangeSecurityEmail and
     * setChangeSecurityEmailEnabled must not run before the dialog has been created.
     */
    private lateinit var emailEntryBox: EditText
    private lateinit var emailLoginCheckbox: CheckBox
    private lateinit var emailLoginText: TextView
    private var oldSecurityEmail: String? = null
    /**
     * Snapshot of the entered address and checkbox state, taken in doChangeSecurityEmail and
     * passed to the listener in onSuccess, so the view update reports exactly what was sent.
     */
    private var newSecurityEmail: String? = null
    private var oldAllowEmailLogin = false
    private var newAllowEmailLogin = false

    /**
     * Implemented by the host: onChangeSecurityEmail starts the request and returns false when it
     * is not accepted, and onUpdateSecurityEmailView receives the new values after success.
     */
    interface Listener {
        fun onChangeSecurityEmail(newSecurityEmail: String,
                                  newAllowEmailLogin: Boolean, callback: KickData.KickCallback): Boolean
        fun onUpdateSecurityEmailView(securityEmail: String?, allowEmailLogin: Boolean)
    }
    var listener: Listener? = null

    override fun getAnalyticValue(): String =
        "Security email"

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        super.onCreateDialog(savedInstanceState)
        // activity!! throws if the fragment is not attached when the dialog is built.
        val ctx = activity!!

        // Inflated with a null parent because the AlertDialog supplies the container, which is why
        // the lint warning is suppressed.
        @SuppressLint("InflateParams") val dialogLayout = ContextCompat.getSystemService(
            ctx, LayoutInflater::class.java
        )!!.inflate(R.layout.change_security_email_dialog, null)
        emailEntryBox = dialogLayout.findViewById(R.id.security_email_entry_box)
        emailLoginCheckbox = dialogLayout.findViewById(R.id.checkbox_email_login)
        emailLoginText = dialogLayout.findViewById(R.id.text_email_login)
        // Prefilled from arguments; a missing key leaves the box empty.
        emailEntryBox.setText(argOldSecurityEmail)
        oldAllowEmailLogin = isArgOldAllowEmailLogin
        emailLoginCheckbox.isChecked = oldAllowEmailLogin
        // Must come after the view lookups above, because it sets the visibility of those views.
        setupEmailLoginSettings()


        // The positive button gets a no-op listener here only so that AlertDialog creates the
        // button; the real handler is attached once the dialog is shown.
        val dialog = createDialogBuilder()
            .setTitle(getString(R.string.change_security_email_title))
            .setMessage(getString(R.string.security_email_not_set_text))
            .setView(dialogLayout)
            .setPositiveButton(R.string.global_OK,
                { _, _ -> run {} })
            .create()
        // Buttons exist only after the dialog is shown, so this is the earliest point at which the
        // click handler can be replaced.
        dialog.setOnShowListener {
            // Handle the positive button here so the dialog is not dismissed automatically.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                doChangeSecurityEmail()
            }
        }

        return dialog
    }

    private fun setupEmailLoginSettings() {
            // The server version string feeds the version check in shouldShowEmailLogin.
            val easVersion: String = Constants.getString(this.activity, "EXTRA_EAS_VERSION")
            val brandingUtils: BrandingUtils = getKoin().rootScope.get<BrandingUtils>()
            val shouldShowEmailLogin = shouldShowEmailLogin(brandingUtils.isEmailLoginAllowed, easVersion)

            // GONE rather than INVISIBLE, so the hidden checkbox row takes no space.
            if (shouldShowEmailLogin) {
                emailLoginCheckbox.visibility = View.VISIBLE
                emailLoginText.visibility = View.VISIBLE
            } else {
                emailLoginCheckbox.visibility = View.GONE
                emailLoginText.visibility = View.GONE
            }
        }

    /**
     * Determines whether it should show email login for security email
     * @param emailLoginAllowed Whether branding allows email login
     * @param easVersion EAS version in commportal
     * @return Whether or not showing email login for security email
     */
    fun shouldShowEmailLogin(emailLoginAllowed: Boolean, easVersion: String): Boolean {
        // All three conditions must hold: branding allows email login, CommPortalVersion orders
        // the server version at or above 9.5.10, and the caller said the setting exists. Example:
        // allowed true, version "9.6.0", exists false gives false.
        val commPortalVersion = CommPortalVersion(easVersion)
        val CP_95_10 = CommPortalVersion("9.5.10")
        return emailLoginAllowed && commPortalVersion.compareTo(CP_95_10) >= 0 && allowEmailLoginExists
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        log.user("Closing and clearing change security email dialog via back button")
    }

    /**
     * Validate user input and ask engine to update network state.
     */
    internal fun doChangeSecurityEmail() {
        log.d("doChangeSecurityEmail")
        // Disable the dialog while validating.
        setChangeSecurityEmailEnabled(false)
        // Input is read before validation, so the check and the later callbacks all see the same
        // values.
        newSecurityEmail = emailEntryBox.text.toString()
        newAllowEmailLogin = emailLoginCheckbox.isChecked
        // Zero means valid. Any other value is a string resource id, which is turned into text and
        // routed through onFailure, and onFailure re-enables the controls.
        val checkResult = checkChangeSecurityEmail()
        if (checkResult != 0) {
            onFailure(getString(checkResult))
        } else {
            log.d("doChangeSecurityEmail checked OK - passing to engine")
            AnalyticsAgent.logEvent("Security email change request")
            // This dialog is passed as the callback, so the engine reports back through onSuccess
            // or onFailure. A false return counts as a refused request: the controls come back on
            // at once and the failure is logged with reason Network.
            listener?.let { it ->
                if (!it.onChangeSecurityEmail(newSecurityEmail!!, newAllowEmailLogin, this)) {
                    // Re-enable the dialog if the request was not accepted
                    setChangeSecurityEmailEnabled(true)
                    AnalyticsAgent.logEvent(
                        "Setting security email",
                        "Security email change succeeded?",
                        false,
                        "Failure reason", "Network"
                    )
                }
            }
        }
    }

    override fun onSuccess() {
        log.d("onChangeSecurityEmailSuccess")
        AnalyticsAgent.logEvent("Setting security email", "Security email change succeeded?", true)
        // A null activity drops the result. View work moves to the UI thread, and isAdded is
        // checked again there because the fragment can be detached in between.
        val activity = activity ?: return
        activity.runOnUiThread {
            if (!isAdded) return@runOnUiThread
            listener?.let {
                it.onUpdateSecurityEmailView(newSecurityEmail, newAllowEmailLogin)
                // The success message is a separate fragment, so it stays on screen after this
                // dialog is dismissed.
                ChangeSecurityEmailSuccessDialog.newInstance(getString(R.string.change_security_email_success))
                    .show(fragmentManager, "successDialog")
                dismiss()
            }
        }
    }

    override fun onFailure(errorString: String?) {
        log.d("onChangeSecurityEmailFailure $errorString")
        AnalyticsAgent.logEvent(
            "Setting security email",
            "Security email change succeeded?",
            false,
            "Failure reason", "Other"
        )
        val activity = activity ?: return
        activity.runOnUiThread {
            if (!isAdded) return@runOnUiThread
            // If the error message matches the in-use message, present a custom dialog
            // (the error message stays the same, but the title is different)
            val inUseString = getString(R.string.change_security_email_in_use_message)
            // Matching uses the exact text. Only the in-use message gets its own title; every
            // other error gets the default failure title, and a null error is shown as an empty
            // message.
            if (inUseString == errorString) {
                ChangeSecurityEmailFailedDialog.newInstance(
                    R.string.change_security_email_in_use_title,
                    errorString!!
                ).show(fragmentManager, "changesecemailfailed")
            } else {
                ChangeSecurityEmailFailedDialog.newInstance(errorString ?: "")
                    .show(fragmentManager, "changesecemailfailed")
            }
            // Re-enable the dialog
            setChangeSecurityEmailEnabled(true)
        }
    }

    /**
     * Blocks a second submission while a request is pending. The dialog field is null until the
     * dialog is created, so the safe cast skips the buttons in that case.
     */
    private fun setChangeSecurityEmailEnabled(enabled: Boolean) {
        log.d("setChangeSecurityEmailEnabled")
        emailEntryBox.isEnabled = enabled
        val alertDialog = dialog as? AlertDialog
        alertDialog?.let {
            it.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = enabled
            it.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled = enabled
        }
    }

    /**
     * Checks whether the change security email attempt is allowed. Either it is allowed (returns 0)
     * or there is an error (returns string resource ID)
     */
    private fun checkChangeSecurityEmail(): Int {
        // Example: if isValidEmailAddress rejects the text, this returns
        // R.string.ERROR_CHANGE_SECURITY_EMAIL_INVALID and doChangeSecurityEmail shows that
        // message; otherwise it returns 0.
        log.d("checkChangeSecurityEmail")
        return when {
            !EmailAddressUtils.isValidEmailAddress(newSecurityEmail) ->
                R.string.ERROR_CHANGE_SECURITY_EMAIL_INVALID
            else -> 0
        }
    }

    /**
     * Missing arguments or a missing key give false, as they also do for allowEmailLoginExists
     * below.
     */
    val isArgOldAllowEmailLogin: Boolean
        get() {
            val args = arguments
            if (args != null && args.containsKey(ARG_OLD_ALLOW_EMAIL_LOGIN)) {
                return args.getBoolean(ARG_OLD_ALLOW_EMAIL_LOGIN)
            }
            return false
        }

    /**
     * Falls back to an empty string when the key is absent, but a present key can still yield
     * null.
     */
    private val argOldSecurityEmail: String?
        get() {
            val args = arguments
            return if (args != null && args.containsKey(ARG_OLD_SECURITY_EMAIL)) {
                args.getString(ARG_OLD_SECURITY_EMAIL)
            } else {
                ""
            }
        }

    val allowEmailLoginExists: Boolean
        get() {
            val args = arguments
            if (args != null && args.containsKey(ARG_ALLOW_EMAIL_LOGIN_EXISTS)) {
                return args.getBoolean(ARG_ALLOW_EMAIL_LOGIN_EXISTS)
            }
            return false
        }

    companion object {
        private const val ARG_OLD_SECURITY_EMAIL = "oldSecurityEmail"
        private const val ARG_OLD_ALLOW_EMAIL_LOGIN = "oldAllowEmailLogin"
        private const val ARG_ALLOW_EMAIL_LOGIN_EXISTS = "allowEmailLoginExists"
        internal val log = Logger(ChangeSecurityEmailDialog::class.java)

        /**
         * The values travel in the arguments bundle, so they survive the system recreating the
         * fragment.
         */
        @JvmStatic
        fun newInstance(oldSecurityEmail: String, oldAllowEmailLogin: Boolean, allowEmailLoginExists: Boolean): ChangeSecurityEmailDialog {
            val dialog = ChangeSecurityEmailDialog()
            val args = Bundle(1)
            args.putString(ARG_OLD_SECURITY_EMAIL, oldSecurityEmail)
            args.putBoolean(ARG_OLD_ALLOW_EMAIL_LOGIN, oldAllowEmailLogin)
            args.putBoolean(ARG_ALLOW_EMAIL_LOGIN_EXISTS, allowEmailLoginExists)
            dialog.arguments = args
            return dialog
        }
    }
}
