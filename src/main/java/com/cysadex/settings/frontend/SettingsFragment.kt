package com.cysadex.settings.frontend

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import butterknife.BindView
import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.cysadex.call.SipRegistrationInterface
import com.cysadex.call.frontend.CallHelper
import com.cysadex.common.AccessionMultiLocalBroadcastReceiver
import com.cysadex.common.BrandingUtils
import com.cysadex.common.CommPortalPhoneNumberUtil
import com.cysadex.common.frontend.LoggedInFragment
import com.cysadex.cp.Gamma.R
import com.cysadex.im.IMProcessor
import com.cysadex.log.Logger
import com.cysadex.login.expiration.PasswordExpirationHelper
import com.cysadex.settings.CallingModeBaseViewModel
import com.cysadex.settings.NotifyWhen
import com.cysadex.util.EasHelper
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.disposables.CompositeDisposable
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Settings screen that also receives the results of the mobile number, password, security email,
 * IM account and notify-when dialogs through their Listener interfaces.
 */
class SettingsFragment :
    LoggedInFragment(),
    MobileNumberDialog.Listener,
    ChangePasswordDialog.Listener,
    ChangeSecurityEmailDialog.Listener,
    IMAccountDialog.Listener,
    NotifyWhenDialog.Listener {

    /**
     * ButterKnife assigns these fields once the view is bound; reading any of them before that
     * throws UninitializedPropertyAccessException.
     */
    @BindView(R.id.new_settings_toolbar)
    lateinit var newSettingsToolbar: Toolbar

    @BindView(R.id.avatar_image_view)
    lateinit var avatarImageView: CircleImageView

    @BindView(R.id.avatar_placeholder)
    lateinit var avatarPlaceholder: ImageView

    @BindView(R.id.avatar_change_photo_icon)
    lateinit var avatarChangePhotoIcon: ImageView

    @BindView(R.id.tv_profile_settings_contact_name)
    lateinit var contactName: TextView

    @BindView(R.id.tv_profile_settings_contact_phone_number)
    lateinit var phoneNumber: TextView

    @BindView(R.id.iv_settings_presence_indicator)
    lateinit var presenceIndicator: ImageView

    @BindView(R.id.enable_calls_over_wifi)
    lateinit var enableCallsOverWifi: RelativeLayout

    @BindView(R.id.avatar_name_and_number_wrapper)
    lateinit var avatarWrapper: RelativeLayout

    @BindView(R.id.call_manager_wrapper)
    lateinit var callManagerWrapper: LinearLayout

    @BindView(R.id.calls_header_for_rhino)
    lateinit var callsHeaderForRhino: TextView

    @BindView(R.id.warning_wrapper)
    lateinit var warningBanner: LinearLayout

    @BindView(R.id.top_horizontal_divider)
    lateinit var topHorizontalDivider: View

    /**
     * ButterKnife does not bind these, so each must be assigned in code before its first read, or
     * the read throws UninitializedPropertyAccessException.
     */
    private lateinit var settingsList: ViewGroup
    private lateinit var accountSettingsHeader: SettingsHeaderView
    private lateinit var contactsSettingsHeader: SettingsHeaderView
    private lateinit var incomingSettingsHeader: SettingsHeaderView
    private lateinit var outgoingSettingsHeader: SettingsHeaderView
    private lateinit var imSettingsHeader: SettingsHeaderView
    private lateinit var messagesSettingsHeader: SettingsHeaderView
    private lateinit var meetingsHeader: SettingsHeaderView
    private lateinit var analyticsHeader: SettingsHeaderView
    private lateinit var audioProcessingHeader: SettingsHeaderView
    private lateinit var moreHeader: SettingsHeaderView
    private lateinit var provisioningOverridesSettingsHeader: SettingsHeaderView
    private lateinit var sendReportView: SettingsView
    private lateinit var securityEmailView: SettingsView
    private lateinit var mobileNumberView: SettingsView
    private lateinit var changePasswordView: SettingsView
    private lateinit var imAddressView: SettingsView
    private lateinit var contactsToDisplayView: SettingsView
    private lateinit var incomingPrimaryPhoneView: CheckboxSettingsView
    private lateinit var callingModeView: SettingsView
    private lateinit var transcriptionsView: CheckboxSettingsView
    private lateinit var imRingtoneView: SettingsView
    private lateinit var messagesRingtoneView: SettingsView
    private lateinit var meetingRingtoneView: SettingsView
    private lateinit var allCallPrivacyEnabledView: CheckboxSettingsView
    private lateinit var notifyWhenView: SettingsView
    private lateinit var analyticsView: CheckboxSettingsView
    private lateinit var audioProcessingClearView: SettingsView
    private lateinit var audioProcessingHardwareView: CheckboxSettingsView
    private lateinit var audioProcessingSoftwareView: CheckboxSettingsView
    private lateinit var aboutView: SettingsView
    private lateinit var carrierTermsView: SettingsView
    private lateinit var appTermsView: SettingsView
    private lateinit var callHelpdeskView: SettingsView
    private lateinit var devOverridesView: SettingsView
    private lateinit var helpView: SettingsView
    private lateinit var tutorialsView: SettingsView
    private lateinit var callManagerView: SettingsView

    /**
     * Other classes can read these, but only this fragment can set them; each starts as null.
     */
    var securityEmail: String? = null
        private set
    var number: String? = null
        private set
    var displayName: String? = null
        private set

    private var primaryPhone: Boolean = false

    private var loggedInWithEmail: Boolean = false
    private var allowEmailLogin: Boolean = false
    private var allowEmailLoginExists: Boolean = false
    private var changePasswordViewAvailable: Boolean = false
    private var getDataOnServiceConnection: Boolean = false

    private var transcriptionsAllowed: Boolean = false
    private var transcriptionsEnabled: Boolean = false

    private var notifyWhen: NotifyWhen? = null

    private var imUseRingtone: Boolean = false
    private var imRingtone: String? = null
    private var messageRingtone: String? = null
    private var meetingsRingtone: String? = null

    private var enableHiddenFeatures: Boolean = false

    private var shaker: ShakeListener? = null

    private var isVoipAllowed: Boolean = false
    private var isNativeVoiceAllowed: Boolean = false
    private var isCTDAllowed: Boolean = false

    private lateinit var callHelper: CallHelper
    private var easHelper: EasHelper? = null
    private var voWiFiUtils: VoWiFiHelper? = null
    private var passwordExpirationHelper: PasswordExpirationHelper? = null

    private var registrationInterface: SipRegistrationInterface? = null
    private var imProcessor: IMProcessor? = null

    private var settingsReceiver: SettingsReceiver? = null
    private var contentView: View? = null

    /**
     * Lives as long as the fragment object. Once disposed, any disposable added to it later is
     * disposed at once, so a view rebuilt on the same instance needs clear() rather than
     * dispose().
     */
    private val compositeDisposable = CompositeDisposable()
    private var rxPreferences: RxSharedPreferences? = null
    /**
     * Koin resolves these lazily on first access, not when the fragment is constructed.
     */
    private val brandingUtils: BrandingUtils by inject()
    private val formatter: CommPortalPhoneNumberUtil by inject()

    /**
     * Koin obtains this through ViewModelProvider, so the same instance survives configuration
     * changes. Reading it before the fragment is attached throws.
     */
    private val viewModel: CallingModeBaseViewModel by viewModel()


    // Reloads the settings and rebuilds the UI when the settings or the class of service change.
    inner class SettingsReceiver : AccessionMultiLocalBroadcastReceiver() {

        // Builds a new filter on each read. It listens for both settings changes and
        // class-of-service changes.
        override val intentFilter: IntentFilter
            get() {
                val filter = IntentFilter("com.cysadex.cp.Gamma.SETTINGS_CHANGED")
                filter.addAction("com.cysadex.cp.Gamma.COS_CHANGED")
                return filter
            }

        override fun onReceive(context: Context, intent: Intent) {
            log.d("settings broadcast received")
            // A broadcast can arrive while the fragment has no activity. The reload is skipped
            // then, so no views are touched without a host.
            if (activity != null) {
                // Must run before setupUI(), which rebuilds the views from the values just
                // reloaded.
                getValuesFromDB()
                setupUI()
            }
        }
    }

    companion object {
        /**
         * Request codes for the ringtone pickers. They must stay distinct so that each result can
         * be matched to the ringtone it sets.
         */
        private val IM_RINGTONE_ACTIVITY = 35
        private val MESSAGE_RINGTONE_ACTIVITY = 33
        private val MEETINGS_RINGTONE_ACTIVITY = 36

        private val DIALOG_MOBILE_NUMBER = "MobileNumberDialog"
        private val DIALOG_CHANGE_PASSWORD = "ChangePassword"
        private val DIALOG_CHANGE_SECURITY_EMAIL = "ChangeSecurityEmailDialog"
        private val DIALOG_IM_ACCOUNTS = "IMAccountDialog"
        private val DIALOG_NOTIFY_WHEN = "NotifyWhenDialog"

        private val IS_NATIVE_VOICE_ALLOWED = "isNativeVoiceAllowed"
        private val IS_VOIP_ALLOWED = "isVoipAllowed"
        private val IS_CTD_ALLOWED = "isCtdAllowed"
        internal val log = Logger(SettingsFragment::class.java)
    }
}
