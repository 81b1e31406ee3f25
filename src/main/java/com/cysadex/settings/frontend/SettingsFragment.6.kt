package com.cysadex.settings.frontend

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.view.View
import android.widget.TextView
import butterknife.BindView
import butterknife.OnClick
import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.call.NativeTelephonyUtils
import com.cysadex.call.SipRegistrationInterface
import com.cysadex.call.SipStore
import com.cysadex.common.AccessionMultiLocalBroadcastReceiver
import com.cysadex.common.BrandingUtils
import com.cysadex.common.Constants
import com.cysadex.common.frontend.LoggedInFragment
import com.cysadex.cp.Gamma.R
import com.cysadex.engine.KickData
import com.cysadex.engine.LocalBinderInterface
import com.cysadex.im.IMProcessor
import com.cysadex.im.frontend.IMHelper
import com.cysadex.log.Logger
import com.cysadex.login.expiration.PasswordExpirationHelper
import com.cysadex.settings.NotifyWhen
import com.cysadex.vm.exceptions.AccountException
import com.theartofdev.edmodo.cropper.CropImage

class SettingsFragment : LoggedInFragment(), MobileNumberDialog.Listener,
                         ChangePasswordDialog.Listener, ChangeSecurityEmailDialog.Listener,
                         IMAccountDialog.Listener, NotifyWhenDialog.Listener {

    companion object {
        private val log = Logger(SettingsFragment::class.java)
    }

    @BindView(R.id.tv_profile_settings_contact_name)
    internal lateinit var contactName: TextView
    @BindView(R.id.tv_profile_settings_contact_phone_number)
    internal lateinit var phoneNumber: TextView
    private lateinit var contactsToDisplayView: SettingsView
    private lateinit var incomingPrimaryPhoneView: CheckboxSettingsView
    private lateinit var meetingRingtoneView: SettingsView
    private lateinit var messagesRingtoneView: SettingsView
    private lateinit var notifyWhenView: SettingsView
    private lateinit var changePasswordView: SettingsView
    private lateinit var meetingsHeader: SettingsHeaderView
    private lateinit var transcriptionsView: CheckboxSettingsView
    private lateinit var securityEmailView: SettingsView
    private lateinit var mobileNumberView: SettingsView
    private lateinit var allCallPrivacyEnabledView: CheckboxSettingsView
    private lateinit var devOverridesView: SettingsView

    private lateinit var passwordExpirationHelper: PasswordExpirationHelper
    private var getDataOnServiceConnection: Boolean = false
    private var changePasswordViewAvailable: Boolean = false
    private var shaker: ShakeListener? = null
    /**
     * This flag is toggled by shaking the device and controls whether the developer overrides view
     * is shown.
     */
    private var enableHiddenFeatures: Boolean = false
    private var imProcessor: IMProcessor? = null
    private var settingsReceiver: SettingsReceiver? = null
    private var registrationInterface: SipRegistrationInterface? = null

    private var notifyWhen: NotifyWhen? = null
    private var meetingsRingtone: String = ""
    private var messageRingtone: String = ""
    private var primaryPhone: Boolean = false
    private var transcriptionsEnabled: Boolean = false
    private var transcriptionsAllowed: Boolean = false
    private var securityEmail: String? = null
    private var isVoipAllowed: Boolean = false

    override fun onDeleteAccount() {
        setupViews()
    }

    inner class SettingsReceiver : AccessionMultiLocalBroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            // The settings have been changed: reread them
            log.d("settings broadcast received")

            // If the activity has been destroyed (i.e. getActivity returns null) we don't need to
            // do anything
            if (activity != null) {
                getValuesFromDB()
                setupUI()
            }
        }

        override val intentFilter: IntentFilter
            get() {
                val intentFilter = IntentFilter("com.cysadex.cp.Gamma.SETTINGS_CHANGED")
                intentFilter.addAction("com.cysadex.cp.Gamma.COS_CHANGED")
                return intentFilter
            }
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        super.onServiceConnected(name, service)

        // The binder must implement LocalBinderInterface; any other binder makes this line throw
        // instead of continuing with null interfaces.
        val lbi = (service as? LocalBinderInterface)!!
        imProcessor = lbi.getImProcessor()
        registrationInterface = lbi.getGlobalSipRegistrationInterface()

        // The receiver is registered before any refresh is requested, so a settings-changed
        // broadcast caused by that refresh reaches this fragment.
        settingsReceiver = SettingsReceiver()
        settingsReceiver!!.register(mParent)

        checkChangePasswordViewStateChanged()

        // The refresh runs asynchronously. The values read just below may still be the stored
        // ones, and the receiver rereads them when the change broadcast arrives.
        if (getDataOnServiceConnection) {
            log.d("fetch settings data after slow service connection")
            mAccountInterface.refreshSettings(mMailboxId, false)
        }
        getValuesFromDB()
        setupUI()

        setupObservers()
    }

    override fun onServiceDisconnected(name: ComponentName) {
        // The receiver is dropped before the superclass handles the disconnect. A new one is
        // created on the next connection.
        unregisterSettingsReceiver()
        super.onServiceDisconnected(name)
    }

    private fun createShakeListener() {
        //Used for changing whether advanced settings are shown.
        shaker = ShakeListener(mParent, object : ShakeListener.OnShakeListener {
            override fun onShake() {
                log.user("Shake detected")
                if (isAdded) {
                    // Each shake flips the flag, so a second shake hides the hidden features
                    // again.
                    enableHiddenFeatures = !enableHiddenFeatures

                    // Without an account interface only the flag changes; the views pick it up the
                    // next time setupViews runs.
                    if (mAccountInterface != null) {
                        log.i("Got account interface - redrawing views")
                        setupViews()
                    }

                    // The analytics event is logged only when the overrides become visible, not
                    // when they are hidden.
                    if (enableHiddenFeatures) {
                        AnalyticsAgent.logEvent("Setting showing overrides")
                    }
                }
            }

        })
    }

    @OnClick(R.id.iv_profile_settings, R.id.btn_profile_settings_edit_profile_pic)
    fun onViewClicked(view: View) {
        // The picture can only be edited while not signed out and with IM enabled; otherwise the
        // tap does nothing.
        if (!Constants.getBoolean(mParent, "signed out", false) &&
                IMHelper.isIMEnabled(mParent)) {
            // The crop is forced to a 1:1 square, and the result is delivered back to this
            // fragment.
            CropImage.activity()
                    .setAspectRatio(1, 1)
                    .setFixAspectRatio(true)
                    .start(activity!!.baseContext, this)
        }
    }

    private fun unregisterSettingsReceiver() {
        if (settingsReceiver != null) {
            log.d("get rid of settings receiver")
            settingsReceiver!!.unregister(mParent)
            // Clearing the field makes a second unregister call a no-op, for example on a repeated
            // disconnect.
            settingsReceiver = null
        }
    }

    private fun formatMobileNumberForDisplay(number: String): String {
        // An empty number is not passed to the formatter; the "not set" text is shown instead.
        return if (number.isEmpty()) {
            getString(R.string.settings_field_not_set)
        } else {
            formatter.formatNumberToDisplay(number)
        }
    }

    private fun formatEmailAddressForDisplay(email: String?): String? {
        // Both null and empty count as unset.
        return if (email == null || email.isEmpty()) {
            getString(R.string.settings_field_not_set)
        } else {
            email
        }
    }

    private fun setupDevSettingsView() {
        devOverridesView.visibility = if (enableHiddenFeatures) View.VISIBLE else View.GONE
    }

    override fun onChangePassword(oldPassword: String,
                                  newPassword: String,
                                  callback: KickData.KickCallback): Boolean {
        // changePassword is only issued when the fragment is attached and the EAS action check
        // passes. The caller gets false otherwise and should not move on.
        var allowNavigateToNextScreen = false
        if (isAdded && mLoggedInHelper.checkEasActionCanComplete(R.string.error_toast_preamble_update)) {
            mAccountInterface.changePassword(mMailboxId, oldPassword, newPassword, callback)
            allowNavigateToNextScreen = true
        }
        return allowNavigateToNextScreen
    }

    private fun setupViews() {
        log.d("setupViews")
        setupUserPhoneNumberView()
        setupUserNameView()
        setupPasswordView()

        // The three steps above cannot throw AccountException. An AccountException from any step
        // below skips all remaining steps and is handled by the parent.
        try {
            setupContactsToDisplayView()
            setupMobileNumberEntryView()
            setupSecurityEmailView()
            setupAllCallPrivacyEnabledView()
            setupPrimaryPhoneView()
            setupVoicemailViews()
            setupTutorialsView()
            setupAnalyticsView()
            setupAudioProcessingViews()
            setupTermsViews()
            setupChatViews()
            setupHelpViews()
            setupDevSettingsView()

            if (BrandingUtils.showVoWiFiSwitch()) {
                setupRhinoClient()
            } else {
                // Without the VoWiFi switch there are no Rhino Client settings to set up, so
                // just update the header visibility
                setupHeaderVisibility()
            }
        } catch (e: AccountException) {
            log.w("Account error")
            e.handle(mParent)
        }

    }

    private fun setupUserPhoneNumberView() {
        phoneNumber.visibility = View.GONE
    }

    private fun setupUserNameView() {
        contactName.visibility = View.GONE
    }

    private fun setupPasswordView() {
        val daysLeft = passwordExpirationHelper.passwordDaysLeft
        // The view shows only when 5 or fewer days remain, e.g. 5 shows it and 6 hides it; zero
        // and negative values also show it.
        changePasswordView.visibility = if (daysLeft <= 5) View.VISIBLE else View.GONE
        changePasswordView.setEnabledness(true, changePasswordViewAvailable)
    }

    @Throws(AccountException::class)
    private fun setupContactsToDisplayView() {
        val allowed = mAccountInterface.isContactsTabAllowed(mMailboxId)
        contactsToDisplayView.visibility = if (allowed) View.VISIBLE else View.GONE
    }

    @Throws(AccountException::class)
    private fun setupMobileNumberEntryView() {
        // An unset number defaults to the empty string, which is displayed as the "not set" text.
        val mobileNumber = Constants.getString(mParent,
                "mobilenumber",
                "")
        log.v("Set up mobile number entry with value $mobileNumber")
        // Push to cell needs both device telephony support and account permission.
        val showPushToCell = NativeTelephonyUtils.supportsTelephony(mParent) &&
                mAccountInterface.isPushToCellAllowed(mMailboxId)
        if (showPushToCell) {
            mobileNumberView.value = formatMobileNumberForDisplay(mobileNumber)
            mobileNumberView.visibility = View.VISIBLE
        } else {
            mobileNumberView.visibility = View.GONE
        }
    }

    private fun setupSecurityEmailView() {
        log.v("Set up security email entry with value $securityEmail")

        // Either flag alone is enough to show the security email.
        if (brandingUtils.isPasswordResetEnabled || brandingUtils.isEmailLoginAllowed) {
            securityEmailView.value = formatEmailAddressForDisplay(securityEmail)
            securityEmailView.visibility = View.VISIBLE
        } else {
            securityEmailView.visibility = View.GONE
        }
    }

    private fun setupAllCallPrivacyEnabledView() {

        // The all call privacy setting is not shown on the settings page
        allCallPrivacyEnabledView.visibility = View.GONE

        // The box is checked only when both stored flags are true, and each defaults to false. The
        // state is kept up to date even though the view is hidden.
        allCallPrivacyEnabledView.isChecked =
                Constants.getBoolean(mParent, "com.cysadex.cp.Gamma.OirEnabled", false) && Constants.getBoolean(mParent, "com.cysadex.cp.Gamma.TirEnabled", false)
    }

    private fun setupPrimaryPhoneView() {
        val ppsData = SipStore.getInstance(mParent)!!.ppsData
        // The primary phone option needs VoIP allowed, PPS data present and the user permitted to
        // set a primary phone.
        if (isVoipAllowed && ppsData != null && ppsData.mUserCanSetPrimaryPhone) {
            log.d("VoIP allowed and user can set primary phone - show relevant settings")
            incomingPrimaryPhoneView.value = getString(R.string.settings_incoming_primary_values)
            incomingPrimaryPhoneView.isChecked = primaryPhone
            incomingPrimaryPhoneView.visibility = View.VISIBLE
        } else {
            log.d("No VoIP primary phone setting")
            incomingPrimaryPhoneView.visibility = View.GONE
        }
    }

    @Throws(AccountException::class)
    private fun setupVoicemailViews() {
        val allowed = mAccountInterface.isVoicemailAllowed(mMailboxId)
        if (allowed) {
            log.d("Voicemail allowed, set up voicemail settings")
            notifyWhenView.visibility = View.VISIBLE
            messagesRingtoneView.visibility = View.VISIBLE

            // The checked state is set before the visibility
            transcriptionsView.isChecked = transcriptionsEnabled
            transcriptionsView.visibility = if (transcriptionsAllowed) View.VISIBLE else View.GONE

            // notifyWhen must already be set when voicemail is allowed; a null here throws.
            notifyWhenView.value = notifyWhen!!.getString(mParent)
            messagesRingtoneView.value = getRingtoneName(messageRingtone)
            // The message ringtone stays visible but is disabled while notifications are set to
            // Never.
            messagesRingtoneView.setEnabledness(true, notifyWhen !== NotifyWhen.Never)
        } else {
            log.d("Messages not allowed, hide all messages settings")
            transcriptionsView.visibility = View.GONE
            notifyWhenView.visibility = View.GONE
            messagesRingtoneView.visibility = View.GONE
        }
    }

    private fun setupMeetingsView() {
        // Meetings need both branding and account permission.
        val meetingsAllowed = brandingUtils.isAccessionMeetingAllowed && mAccountInterface.isAccessionMeetingAllowed(mMailboxId)
        if (meetingsAllowed) {
            log.d("Voip not allowed, meeting allowed, show meeting settings")
            meetingsHeader.visibility = View.VISIBLE
            meetingRingtoneView.visibility = View.VISIBLE
            meetingRingtoneView.value = getRingtoneName(meetingsRingtone)
        } else {
            log.d("Meetings not allowed, hide meetings settings")
            meetingsHeader.visibility = View.GONE
            meetingRingtoneView.visibility = View.GONE
        }
    }

}
