package com.cysadex.settings.frontend

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import butterknife.BindView
import com.cysadex.common.AccessionMultiLocalBroadcastReceiver
import com.cysadex.common.BrandingUtils
import com.cysadex.common.CommPortalPhoneNumberUtil
import com.cysadex.common.frontend.LoggedInFragment
import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger
import com.cysadex.settings.CallingModeBaseViewModel
import com.cysadex.settings.NotifyWhen

class SettingsFragment : LoggedInFragment(),
                         MobileNumberDialog.Listener,
                         ChangePasswordDialog.Listener,
                         ChangeSecurityEmailDialog.Listener,
                         IMAccountDialog.Listener,
                         NotifyWhenDialog.Listener {

    private val brandingUtils: BrandingUtils by lazy { BrandingUtils() }
    private val formatter: CommPortalPhoneNumberUtil by lazy { UtilLocator.getPhoneNumberFormatter() }
    /**
     * The implementation is chosen once, on first access, so later changes to
     * ClientConfig.isZuora() do not affect this fragment. mContext must already be set by then.
     */
    private val viewModel: CallingModeBaseViewModel by lazy {
        if (ClientConfig.isZuora()) {
            CallingModeZuoraViewModel(mContext)
        } else {
            CallingModeLegacyViewModel(mContext)
        }
    }
    /**
     * This is bound through ButterKnife, so reading it before binding throws
     * UninitializedPropertyAccessException.
     */
    @BindView(R.id.avatar_name_and_number_wrapper) lateinit var avatarWrapper: RelativeLayout
    private lateinit var contactsToDisplayView: SettingsView
    private lateinit var transcriptionsView: CheckboxSettingsView
    private lateinit var changePasswordView: SettingsView
    private lateinit var imAddressView: SettingsView
    private lateinit var imRingtoneView: SettingsView
    private lateinit var notifyWhenView: SettingsView
    private lateinit var messagesRingtoneView: SettingsView
    private lateinit var mobileNumberView: SettingsView
    private lateinit var securityEmailView: SettingsView
    private lateinit var carrierTermsView: SettingsView
    private lateinit var helpView: SettingsView
    private lateinit var callHelpdeskView: SettingsView
    private lateinit var allCallPrivacyEnabledView: CheckboxSettingsView
    @BindView(R.id.enable_calls_over_wifi) lateinit var enableCallsOverWifi: RelativeLayout
    private lateinit var incomingPrimaryPhoneView: CheckboxSettingsView
    private lateinit var audioProcessingHardwareView: CheckboxSettingsView
    private lateinit var audioProcessingSoftwareView: CheckboxSettingsView
    private lateinit var audioProcessingClearView: SettingsView
    private lateinit var devOverridesView: SettingsView
    private lateinit var callManagerView: SettingsView
    @BindView(R.id.call_manager_wrapper) lateinit var callManagerWrapper: LinearLayout
    private lateinit var aboutView: SettingsView
    private lateinit var appTermsView: SettingsView
    private lateinit var analyticsView: CheckboxSettingsView
    private lateinit var settingsList: ViewGroup

    private lateinit var moreHeader: SettingsHeaderView
    private lateinit var analyticsHeader: SettingsHeaderView
    private lateinit var sendReportView: SettingsView
    @BindView(R.id.calls_header_for_rhino) lateinit var callsHeaderForRhino: TextView

    private fun setupRhinoClient() {

        // Hide various headers  & divider
        for (view in 0 until settingsList.childCount) {
            val child = settingsList.getChildAt(view)
            if (child is SettingsHeaderView) {
                child.visibility = View.GONE
            }
        }

        // Hide General Settings
        avatarWrapper.visibility = View.GONE
        contactsToDisplayView.visibility = View.GONE
        transcriptionsView.visibility = View.GONE
        changePasswordView.visibility = View.GONE

        // Hide Messaging Settings
        imAddressView.visibility = View.GONE
        imRingtoneView.visibility = View.GONE
        notifyWhenView.visibility = View.GONE
        messagesRingtoneView.visibility = View.GONE

        // Hide Account Settings
        mobileNumberView.visibility = View.GONE
        securityEmailView.visibility = View.GONE
        carrierTermsView.visibility = View.GONE
        helpView.visibility = View.GONE
        callHelpdeskView.visibility = View.GONE

        // Hide Call Settings, but show calls over Wi-Fi
        allCallPrivacyEnabledView.visibility = View.GONE
        incomingPrimaryPhoneView.visibility = View.GONE
        audioProcessingHardwareView.visibility = View.GONE
        audioProcessingSoftwareView.visibility = View.GONE
        audioProcessingClearView.visibility = View.GONE
        devOverridesView.visibility = View.GONE
        callManagerView.visibility = View.GONE
        // The wrapper is hidden as well as callManagerView, so neither leaves space in the layout.
        callManagerWrapper.visibility = View.GONE
        // Calls over Wi-Fi is the one call setting kept, so it gets its own header because the
        // shared headers are hidden above.
        enableCallsOverWifi.visibility = View.VISIBLE
        callsHeaderForRhino.visibility = View.VISIBLE

        // Show the settings that the Rhino client uses
        aboutView.visibility = View.VISIBLE
        appTermsView.visibility = View.VISIBLE
        analyticsView.visibility = View.VISIBLE
        moreHeader.visibility = View.VISIBLE
        analyticsHeader.visibility = View.VISIBLE
        sendReportView.visibility = View.VISIBLE
    }

    /**
     * The choice from NotifyWhenDialog is handled the same way as any other notify-when change.
     */
    override fun onNotifyWhenSelected(notifyWhen: NotifyWhen) {
        setNotifyWhen(notifyWhen)
    }

    inner class SettingsReceiver : AccessionMultiLocalBroadcastReceiver() {
        /**
         * Both the settings-changed and COS-changed actions lead to the same full refresh in
         * onReceive.
         */
        override fun getIntentFilter(): IntentFilter {
            val intentFilter = IntentFilter("com.cysadex.cp.Gamma.SETTINGS_CHANGED")
            intentFilter.addAction("com.cysadex.cp.Gamma.COS_CHANGED")
            return intentFilter
        }

        override fun onReceive(context: Context, intent: Intent) {
            log.d("settings broadcast received")
            // The broadcast can arrive while the fragment has no activity, so the refresh is
            // skipped then; otherwise it reloads from the DB and then rebuilds the UI in that
            // order.
            if (activity != null) {
                getValuesFromDB()
                setupUI()
            }
        }
    }

    companion object {
        private val log = Logger(SettingsFragment::class.java)
    }
}
