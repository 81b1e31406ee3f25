package com.cysadex.settings.frontend

import android.view.View
import android.widget.ImageView
import butterknife.BindView
import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.Constants
import com.cysadex.common.frontend.LoggedInFragment
import com.cysadex.cp.Gamma.R
import com.cysadex.im.IMSystemHolder
import com.cysadex.im.frontend.IMHelper
import com.cysadex.tutorial.frontend.TutorialActivity
import com.cysadex.vm.exceptions.AccountException
import de.hdodenhof.circleimageview.CircleImageView

class SettingsFragment : LoggedInFragment(),
    MobileNumberDialog.Listener,
    ChangePasswordDialog.Listener,
    ChangeSecurityEmailDialog.Listener,
    IMAccountDialog.Listener,
    NotifyWhenDialog.Listener {

    /**
     * Read by setupAudioProcessingViews, so it must be set before that runs; while false, all
     * audio processing rows are hidden.
     */
    var isVoipAllowed = false
    private lateinit var appTermsView: SettingsView
    private lateinit var carrierTermsView: SettingsView
    private lateinit var helpView: SettingsView
    private lateinit var callHelpdeskView: SettingsView
    private lateinit var sendReportView: SettingsView
    private lateinit var imRingtoneView: SettingsView
    private var imRingtone: String? = null
    private lateinit var imAddressView: SettingsView
    private lateinit var accountSettingsHeader: SettingsHeaderView
    private lateinit var outgoingSettingsHeader: SettingsHeaderView
    private lateinit var incomingSettingsHeader: SettingsHeaderView
    private lateinit var imSettingsHeader: SettingsHeaderView
    private lateinit var devOverridesView: SettingsView
    private lateinit var provisioningOverridesSettingsHeader: SettingsHeaderView
    private lateinit var messagesSettingsHeader: SettingsHeaderView
    private lateinit var analyticsHeader: SettingsHeaderView
    private lateinit var audioProcessingHeader: SettingsHeaderView
    private lateinit var moreHeader: SettingsHeaderView
    private lateinit var incomingPrimaryPhoneView: CheckboxSettingsView
    private lateinit var mobileNumberView: SettingsView
    private lateinit var changePasswordView: SettingsView
    private lateinit var securityEmailView: SettingsView
    private lateinit var transcriptionsView: CheckboxSettingsView
    private lateinit var contactsToDisplayView: SettingsView
    private lateinit var contactsSettingsHeader: SettingsHeaderView
    private lateinit var aboutView: SettingsView
    private lateinit var allCallPrivacyEnabledView: CheckboxSettingsView
    private lateinit var analyticsView: CheckboxSettingsView
    private lateinit var audioProcessingClearView: SettingsView
    private lateinit var audioProcessingHardwareView: CheckboxSettingsView
    private lateinit var audioProcessingSoftwareView: CheckboxSettingsView
    private lateinit var callingModeView: SettingsView
    private lateinit var messagesRingtoneView: SettingsView
    private lateinit var notifyWhenView: SettingsView
    private lateinit var tutorialsView: SettingsView
    @BindView(R.id.avatar_image_view) lateinit var avatarImageView: CircleImageView
    @BindView(R.id.avatar_placeholder) lateinit var avatarPlaceholder: ImageView
    @BindView(R.id.avatar_change_photo_icon) lateinit var avatarChangePhotoIcon: ImageView

    private fun setupTutorialsView() {
        // The row is hidden entirely rather than disabled when there are no tutorials to display.
        val showTutorials = TutorialActivity.displayTutorials(
            mParent, mAccountInterface, mMailboxId)

        tutorialsView.visibility = if (showTutorials) View.VISIBLE else View.GONE
    }

    private fun setupAnalyticsView() {
        // Without a stored value, analytics counts as enabled. The checkbox is set even when the
        // row is hidden because external analytics is unavailable.
        val analyticsEnabled = Constants.getBoolean(mParent, "com.cysadex.cp.Gamma.AnalyticsEnabled", true)
        analyticsView.visibility = if (AnalyticsAgent.isExternalAnalyticsAvailable()) View.VISIBLE else View.GONE
        analyticsView.setValue(getString(R.string.settings_analytics_value))
        analyticsView.setChecked(analyticsEnabled)
    }

    private fun setupAudioProcessingViews() {
        val visibility: Int
        // The labels and checkboxes are only filled in when the rows will be shown. All three rows
        // always share one visibility.
        if (isVoipAllowed && getBrandingUtils().showAudioProcessingOptions()) {
            audioProcessingHardwareView.setValue(getString(R.string.settings_audio_processing_hardware_value))
            audioProcessingSoftwareView.setValue(getString(R.string.settings_audio_processing_software_value))
            audioProcessingClearView.setValue(getString(R.string.settings_audio_processing_clear_value))
            setAudioProcessingCheckboxes()
            visibility = View.VISIBLE
        } else {
            visibility = View.GONE
        }
        audioProcessingHardwareView.visibility = visibility
        audioProcessingSoftwareView.visibility = visibility
        audioProcessingClearView.visibility = visibility
    }

    private fun setupTermsViews() {
        val carrierName = getBrandingUtils().serviceProviderName
        val shortAppName = getString(R.string.BRAND_NAME)
        appTermsView.setName(getString(R.string.settings_terms_title, shortAppName))
        appTermsView.visibility = View.VISIBLE
        // Carrier terms are only shown when a CDAP EULA is required
        val cdapEulaRequired = getBrandingUtils().isCdapEulaRequired
        // The carrier name is set even when the row stays hidden, so the label is correct if it is
        // shown later.
        carrierTermsView.setName(getString(R.string.settings_terms_title, carrierName))
        carrierTermsView.visibility = if (cdapEulaRequired) View.VISIBLE else View.GONE
    }

    private fun setupChatViews() {
        if (IMHelper.isIMEnabled(mParent)) {
            imRingtoneView.setValue(getRingtoneName(imRingtone))
            val imSystem = IMSystemHolder.getIMSystem(mParent)
            // The !! throws if IM is enabled but no IM system is held for mParent.
            if (imSystem!!.showIMAddress()) {
                // A null or empty stored address is shown as the no-chat-account text in italics
                // instead.
                var imAddress = Constants.getString(mParent, "im_address")
                val noAddress = imAddress.isNullOrEmpty()
                if (noAddress) {
                    imAddress = getString(R.string.settings_im_no_chat_account)
                }
                imAddressView.setItalic(noAddress)
                imAddressView.setValue(imAddress)
            } else if (Constants.getBoolean(mParent, "signed out", false)) {
                imAddressView.visibility = View.GONE
            } else {
                imAddressView.visibility = View.VISIBLE
            }
        } else {
            // With IM off, the avatar placeholder stands in for the photo and the change-photo
            // icon.
            imAddressView.visibility = View.GONE
            imRingtoneView.visibility = View.GONE
            avatarImageView.visibility = View.GONE
            avatarChangePhotoIcon.visibility = View.GONE
            avatarPlaceholder.visibility = View.VISIBLE
        }
    }

    @Throws(AccountException::class)
    private fun setupHelpViews() {
        //Help
        helpView.visibility = if (!getBrandingUtils().helpUrl.isNullOrEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }
        //Call helpdesk
        val isVisible = !getBrandingUtils().helpdeskNumber.isNullOrEmpty() &&
                mAccountInterface.isCallingAllowed(mMailboxId)
        callHelpdeskView.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Run this after the other setup methods, because it reads the row visibilities they set. It
     * only ever switches headers on and never hides one. A header that is already visible stays
     * visible even when all of its rows are gone.
     */
    private fun setupHeaderVisibility() {
        if (mobileNumberView.visibility == View.VISIBLE || changePasswordView.visibility == View.VISIBLE ||
                securityEmailView.visibility == View.VISIBLE) {
            accountSettingsHeader.visibility = View.VISIBLE
        }
        if (allCallPrivacyEnabledView.visibility == View.VISIBLE || callingModeView.visibility == View.VISIBLE) {
            outgoingSettingsHeader.visibility = View.VISIBLE
        }
        if (incomingPrimaryPhoneView.visibility == View.VISIBLE) {
            incomingSettingsHeader.visibility = View.VISIBLE
        }
        if (imAddressView.visibility == View.VISIBLE || imRingtoneView.visibility == View.VISIBLE) {
            imSettingsHeader.visibility = View.VISIBLE
        }
        // This goes the other way from the other checks: the header's visibility decides the
        // row's, not the rows deciding the header's.
        if (provisioningOverridesSettingsHeader.visibility == View.VISIBLE) {
            devOverridesView.visibility = View.VISIBLE
        }
        if (contactsToDisplayView.visibility == View.VISIBLE) {
            contactsSettingsHeader.visibility = View.VISIBLE
        }
        if (notifyWhenView.visibility == View.VISIBLE || messagesRingtoneView.visibility == View.VISIBLE ||
                transcriptionsView.visibility == View.VISIBLE) {
            messagesSettingsHeader.visibility = View.VISIBLE
        }
        if (analyticsView.visibility == View.VISIBLE) {
            analyticsHeader.visibility = View.VISIBLE
        }
        if (audioProcessingClearView.visibility == View.VISIBLE ||
                audioProcessingHardwareView.visibility == View.VISIBLE ||
                audioProcessingSoftwareView.visibility == View.VISIBLE) {
            audioProcessingHeader.visibility = View.VISIBLE
        }
        if (tutorialsView.visibility == View.VISIBLE || aboutView.visibility == View.VISIBLE ||
                appTermsView.visibility == View.VISIBLE || carrierTermsView.visibility == View.VISIBLE ||
                helpView.visibility == View.VISIBLE || callHelpdeskView.visibility == View.VISIBLE ||
                sendReportView.visibility == View.VISIBLE) {
            moreHeader.visibility = View.VISIBLE
        }
    }
}
