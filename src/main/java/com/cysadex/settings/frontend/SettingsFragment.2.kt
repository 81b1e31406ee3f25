package com.cysadex.settings.frontend

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import butterknife.ButterKnife
import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.cysadex.call.frontend.CallHelper
import com.cysadex.common.Constants
import com.cysadex.common.ResourceVariants
import com.cysadex.common.frontend.LoggedInFragment
import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger
import com.cysadex.login.expiration.PasswordExpirationHelper
import com.cysadex.util.EasHelper

/**
 * The settings screen. It is the listener for each settings dialog, and updateDialogListeners
 * re-attaches those dialogs after the activity is recreated.
 */
class SettingsFragment : LoggedInFragment(),
        MobileNumberDialog.Listener,
        ChangePasswordDialog.Listener,
        ChangeSecurityEmailDialog.Listener,
        IMAccountDialog.Listener,
        NotifyWhenDialog.Listener {

    companion object {
        private val log = Logger(SettingsFragment::class.java)
    }

    private lateinit var accountSettingsHeader: SettingsHeaderView
    private lateinit var outgoingSettingsHeader: SettingsHeaderView
    private lateinit var incomingSettingsHeader: SettingsHeaderView
    private lateinit var imSettingsHeader: SettingsHeaderView
    private lateinit var provisioningOverridesSettingsHeader: SettingsHeaderView
    private lateinit var contactsSettingsHeader: SettingsHeaderView
    private lateinit var messagesSettingsHeader: SettingsHeaderView
    private lateinit var analyticsHeader: SettingsHeaderView
    private lateinit var audioProcessingHeader: SettingsHeaderView
    private lateinit var meetingsHeader: SettingsHeaderView
    private lateinit var moreHeader: SettingsHeaderView

    private lateinit var contactsToDisplayView: SettingsView

    private lateinit var transcriptionsView: CheckboxSettingsView

    private lateinit var changePasswordView: SettingsView
    private lateinit var imAddressView: SettingsView
    private lateinit var imRingtoneView: SettingsView
    private lateinit var notifyWhenView: SettingsView

    private lateinit var messagesRingtoneView: SettingsView
    private lateinit var mobileNumberView: SettingsView
    private lateinit var securityEmailView: SettingsView

    private lateinit var aboutView: SettingsView
    private lateinit var appTermsView: SettingsView
    private lateinit var carrierTermsView: SettingsView
    private lateinit var helpView: SettingsView
    private lateinit var callHelpdeskView: SettingsView

    private lateinit var allCallPrivacyEnabledView: CheckboxSettingsView
    private lateinit var incomingPrimaryPhoneView: CheckboxSettingsView
    private lateinit var analyticsView: CheckboxSettingsView
    private lateinit var audioProcessingHardwareView: CheckboxSettingsView
    private lateinit var audioProcessingSoftwareView: CheckboxSettingsView
    private lateinit var audioProcessingClearView: SettingsView
    private lateinit var tutorialsView: SettingsView
    private lateinit var sendReportView: SettingsView

    private lateinit var settingsList: ViewGroup

    private lateinit var devOverridesView: SettingsView
    private lateinit var callManagerView: SettingsView
    private lateinit var callingModeView: SettingsView
    private lateinit var meetingRingtoneView: SettingsView

    private lateinit var contentView: View
    private lateinit var rxPreferences: RxSharedPreferences

    private lateinit var callHelper: CallHelper
    private lateinit var passwordExpirationHelper: PasswordExpirationHelper
    private lateinit var easHelper: EasHelper

    /**
     * These stay false until onActivityCreated restores them from saved state.
     */
    private var isNativeVoiceAllowed = false
    private var isVoipAllowed = false
    private var isCTDAllowed = false
    private var changePasswordViewAvailable = false

    /**
     * Public and mutable; they start null or false until something assigns them.
     */
    var number: String? = null
    var displayName: String? = null
    var primaryPhone = false
    var securityEmail: String? = null
    var allowEmailLogin = false
    var loggedInWithEmail = false
    var allowEmailLoginExists = false

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // These keys must match the ones read in onActivityCreated. The CTD key is spelt
        // "isCtdAllowed", not the field's casing, and both sides must keep that spelling.
        outState.putBoolean("isNativeVoiceAllowed", isNativeVoiceAllowed)
        outState.putBoolean("isVoipAllowed", isVoipAllowed)
        outState.putBoolean("isCtdAllowed", isCTDAllowed)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Retaining the instance keeps these fields across a configuration change; the saved-state
        // booleans below cover a recreated process, where retention does not help.
        retainInstance = true

        super.onCreate(savedInstanceState)
        // Throws ClassCastException if mParent is not a Context.
        callHelper = CallHelper((mParent as Context), mMailboxId)
        rxPreferences = RxSharedPreferences.create(Constants.getPrefs(activity))
        passwordExpirationHelper = PasswordExpirationHelper(activity)
        // Throws if the fragment is not attached, unlike the nullable activity passed on the two
        // lines above.
        easHelper = EasHelper(activity!!)

        setHasOptionsMenu(true)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Dialogs that survived a restart still point at an old SettingsFragment; point them here.
        updateDialogListeners()

        // A null bundle means a first start, so the flags keep their false defaults. getBoolean
        // also returns false for any key that is missing.
        if (savedInstanceState != null) {
            isNativeVoiceAllowed = savedInstanceState.getBoolean("isNativeVoiceAllowed")
            isVoipAllowed = savedInstanceState.getBoolean("isVoipAllowed")
            isCTDAllowed = savedInstanceState.getBoolean("isCtdAllowed")
        }

        // The activity is attached by onActivityCreated, so this assertion holds here.
        val intent = activity!!.intent
        // The extra is cleared before the dialog is shown, so a recreated activity that reads the
        // same intent does not open a second dialog.
        if (intent.getBooleanExtra("com.cysadex.cp.Gamma.ChangeSecurityEmail", false)) {
            log.d("Extra indicates that we should show change security email dialog")
            // Unset the extra so that if the activity is destroyed and restarted, we don't
            // recreate the dialog.
            intent.putExtra("com.cysadex.cp.Gamma.ChangeSecurityEmail", false)
            showChangeSecurityEmailDialog()
        }

        // This runs after the listeners are re-pointed, so a password dialog that is still showing
        // already reports to this fragment.
        checkShowChangePasswordDialog(intent)
    }

    /**
     * Takes the intent as a parameter, so any caller can pass one. It acts only when the extra is
     * true and then clears it, so a second call with the same intent does nothing.
     */
    fun checkShowChangePasswordDialog(intent: Intent) {
        if (intent.getBooleanExtra("com.cysadex.cp.Gamma.ChangePassword", false)) {
            log.d("Preferences indicates that we should show change password dialog")
            // Unset the extra so that if the activity is destroyed and restarted, we don't
            // recreate the dialog.
            intent.putExtra("com.cysadex.cp.Gamma.ChangePassword", false)
            showChangePasswordDialog()
        }
    }

    private fun updateDialogListeners() {
        // Each of the dialogs we might be showing holds a pointer to the SettingsFragment that it
        // should use to display and update its information.  When the activity is destroyed and
        // restarted that pointer refers to an old discarded SettingsFragment, so update the
        // dialogs' listener to this SettingsFragment.
        (fragmentManager!!.findFragmentByTag("MobileNumberDialog") as? MobileNumberDialog)?.setListener(
                this)
        (fragmentManager!!.findFragmentByTag(
                "ChangePassword") as? ChangePasswordDialog)?.setListener(this)
        (fragmentManager!!.findFragmentByTag(
                "ChangeSecurityEmailDialog") as? ChangeSecurityEmailDialog)?.setListener(this)
        (fragmentManager!!.findFragmentByTag("IMAccountDialog") as? IMAccountDialog)?.let {
            it.setListener(this)

            // The dialog's mailbox ID must also be reset to this fragment's one.
            it.setMailboxId(mMailboxId)
        }
        (fragmentManager!!.findFragmentByTag(
                "NotifyWhenDialog") as? NotifyWhenDialog)?.setListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val v = inflater.inflate(R.layout.settings, container, false)

        accountSettingsHeader = v.findViewById(R.id.account_settings_header)
        outgoingSettingsHeader = v.findViewById(R.id.outgoing_settings_header)
        incomingSettingsHeader = v.findViewById(R.id.incoming_settings_header)
        imSettingsHeader = v.findViewById(R.id.im_settings_header)
        provisioningOverridesSettingsHeader = v.findViewById(R.id.provisioning_overrides_header)
        contactsSettingsHeader = v.findViewById(R.id.contacts_settings_header)
        messagesSettingsHeader = v.findViewById(R.id.message_settings_header)
        analyticsHeader = v.findViewById(R.id.analytics_header)
        audioProcessingHeader = v.findViewById(R.id.audio_processing_header)
        moreHeader = v.findViewById(R.id.more_header)
        meetingsHeader = v.findViewById(R.id.meetings_settings_header)

        contactsToDisplayView = v.findViewById(R.id.contacts_to_display)

        transcriptionsView = v.findViewById(R.id.transcriptions_cell)

        changePasswordView = v.findViewById(R.id.password_cell)
        imAddressView = v.findViewById(R.id.im_address)
        imRingtoneView = v.findViewById(R.id.im_notification_ringtone)
        notifyWhenView = v.findViewById(R.id.notify_cell)

        messagesRingtoneView = v.findViewById(R.id.ringtone_cell)
        mobileNumberView = v.findViewById(R.id.mobile_number_cell)
        securityEmailView = v.findViewById(R.id.security_email_cell)

        aboutView = v.findViewById(R.id.about_cell)
        appTermsView = v.findViewById(R.id.app_terms_cell)
        carrierTermsView = v.findViewById(R.id.carrier_terms_cell)
        helpView = v.findViewById(R.id.help_cell)
        callHelpdeskView = v.findViewById(R.id.call_helpdesk_cell)

        allCallPrivacyEnabledView = v.findViewById(R.id.privacy_enabled)
        incomingPrimaryPhoneView = v.findViewById(R.id.incoming_primary_phone)
        analyticsView = v.findViewById(R.id.analytics_cell)
        audioProcessingHardwareView = v.findViewById(R.id.audio_processing_hardware_cell)
        audioProcessingSoftwareView = v.findViewById(R.id.audio_processing_software_cell)
        audioProcessingClearView = v.findViewById(R.id.audio_processing_clear_cell)
        tutorialsView = v.findViewById(R.id.tutorials_cell)
        sendReportView = v.findViewById(R.id.send_report_cell)

        settingsList = v.findViewById(R.id.settings_list)

        devOverridesView = v.findViewById(R.id.provisioning_overrides)
        callManagerView = v.findViewById(R.id.settings_call_manager)
        callingModeView = v.findViewById(R.id.calling_mode)
        meetingRingtoneView = v.findViewById(R.id.meeting_ringtone)

        ButterKnife.bind(this, v)
        setupToolbar()

        imSettingsHeader.setTitle(getString(ResourceVariants.get(R.string.settings_im_settings_header)))

        // This is a snapshot taken when the view is created. It is recomputed only when the view
        // is created again, not when connectivity or login later change.
        changePasswordViewAvailable = isConnected() && isLoggedIn()
        setupDevSettingsView()

        // Hide the content view until it is ready to be shown.
        v.setVisibility(View.GONE)
        // The hidden view is kept in this field so it can be made visible once it is ready.
        contentView = v
        // This runs after every view field above is assigned. These fields are lateinit, so
        // reading one any earlier would throw.
        setCallManagerValues()

        return v
    }

}
