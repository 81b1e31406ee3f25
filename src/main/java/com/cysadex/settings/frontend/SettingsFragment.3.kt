package com.cysadex.settings.frontend

import android.content.ContentValues
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import butterknife.BindView
import com.f2prateek.rx.preferences2.RxSharedPreferences
import com.cysadex.call.SipRegistrationInterface
import com.cysadex.callmanager.ECMDataStorage
import com.cysadex.callmanager.SimpleICM
import com.cysadex.common.BrandingUtils
import com.cysadex.common.CommonPreferences
import com.cysadex.common.Constants
import com.cysadex.common.EmailAddressUtils
import com.cysadex.common.frontend.LoggedInFragment
import com.cysadex.cp.Gamma.R
import com.cysadex.engine.BCMData
import com.cysadex.global.frontend.PrimaryUIManager
import com.cysadex.log.Logger
import com.cysadex.pjsip.PJSUA
import com.cysadex.settings.CallingModeBaseViewModel
import com.cysadex.settings.NotifyWhen
import com.cysadex.util.frontend.ViewUtils
import com.cysadex.vm.common.DBUtils
import com.cysadex.vm.exceptions.AccountException
import com.squareup.picasso.Picasso
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.io.File

/**
 * Settings screen that also receives results from its mobile number, password, security email, IM
 * account and notify-when dialogs.
 */
class SettingsFragment : LoggedInFragment(),
        MobileNumberDialog.Listener,
        ChangePasswordDialog.Listener,
        ChangeSecurityEmailDialog.Listener,
        IMAccountDialog.Listener,
        NotifyWhenDialog.Listener {

    companion object {
        val log = Logger(SettingsFragment::class.java)
    }
    private var allowEmailLogin = false
    private var allowEmailLoginExists = false
    private lateinit var callManagerView: SettingsView
    @BindView(R.id.call_manager_wrapper)
    lateinit var callManagerWrapper: LinearLayout
    private var contentView: View? = null
    private var displayName: String? = null
    /**
     * True only when the latest onResume found no account interface, so settings were neither
     * refreshed nor drawn then.
     */
    private var getDataOnServiceConnection: Boolean = false
    private var imRingtone: String? = null
    private var imUseRingtone: Boolean = false
    private var isCTDAllowed: Boolean = false
    private var isNativeVoiceAllowed: Boolean = false
    private var isVoipAllowed: Boolean = false
    private var loggedInWithEmail: Boolean = false
    private var meetingsRingtone: String? = null
    private var messageRingtone: String? = null
    @BindView(R.id.new_settings_toolbar)
    lateinit var newSettingsToolbar: Toolbar
    private var notifyWhen: NotifyWhen? = null
    private var number: String? = null
    @BindView(R.id.iv_settings_presence_indicator)
    lateinit var presenceIndicator: ImageView
    private var primaryPhone: Boolean = false
    private var registrationInterface: SipRegistrationInterface? = null
    private var rxPreferences: RxSharedPreferences? = null
    private var securityEmail: String? = null
    private var shaker: ShakeListener? = null
    @BindView(R.id.top_horizontal_divider)
    lateinit var topHorizontalDivider: View
    private var transcriptionsAllowed: Boolean = false
    private var transcriptionsEnabled: Boolean = false
    private var voWiFiUtils: VoWiFiHelper? = null
    @BindView(R.id.warning_wrapper)
    lateinit var warningBanner: LinearLayout

    /**
     * Filled in onResume and cleared in onPause; clear() disposes the subscriptions but keeps the
     * container usable for the next resume.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * BCM is applied before ECM, so when both are allowed the ECM profile decides the final
     * indicator and text. An ECM profile other than DEFAULT, DND or FORWARD leaves the earlier
     * values in place.
     */
    private fun setCallManagerValues() {
        if (mAccountInterface != null) {
            try {
                if (mAccountInterface.isBCMAllowed(mMailboxId)) {
                    val bcmData: BCMData = mAccountInterface.getBCMData(mMailboxId)
                    if (bcmData.isDNDEnabled) {
                        presenceIndicator.setImageDrawable(resources.getDrawable(R.drawable.cm_dnd))
                        callManagerView.setValue(getString(R.string.settings_call_manager_value_dnd))
                    } else {
                        presenceIndicator.setImageDrawable(resources.getDrawable(R.drawable.cm_available))
                        callManagerView.setValue(getString(R.string.settings_call_manager_value_available))
                    }
                }
                if (mAccountInterface.isECMAllowed(mMailboxId)) {
                    val icm = ECMDataStorage.retrieve(mParent, mMailboxId)
                    if (icm.mProfile == SimpleICM.SimpleICMProfile.DEFAULT) {
                        presenceIndicator.setImageDrawable(resources.getDrawable(R.drawable.cm_available))
                        callManagerView.setValue(getString(R.string.settings_call_manager_value_available))
                    } else if (icm.mProfile == SimpleICM.SimpleICMProfile.DND) {
                        presenceIndicator.setImageDrawable(resources.getDrawable(R.drawable.cm_dnd))
                        callManagerView.setValue(getString(R.string.settings_call_manager_value_dnd))
                    } else if (icm.mProfile == SimpleICM.SimpleICMProfile.FORWARD) {
                        presenceIndicator.setImageDrawable(resources.getDrawable(R.drawable.bcm_forward))
                        callManagerView.setValue(getString(R.string.settings_call_manager_value_forward_calls))
                    }

                }
            } catch (e: AccountException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Settings are refreshed before getValuesFromDB reads the mailbox data and setupUI draws from
     * it.
     */
    override fun onResume() {

        if (mAccountInterface != null) {
            log.d("refresh settings data")
            mAccountInterface.refreshSettings(mMailboxId, false)
            getDataOnServiceConnection = false
        } else {
            log.d("wait until connected to get data")
            getDataOnServiceConnection = true
        }

        if (mAccountInterface != null) {
            log.d("draw UI")
            viewModel.checkOutgoingTypeChanged()
            getValuesFromDB()
            setupUI()
        }

        // Resume detection of shake gesture
        if (shaker != null) {
            shaker!!.resume()
        }

        // Only one avatar subscription is active at a time because onPause clears the previous
        // one. RxSharedPreferences emits the stored value on subscribe, so the avatar is drawn at
        // once.
        compositeDisposable.add(avatarDisposable())

        setCallManagerValues()

        // A VoWiFi-only client with a call in progress goes straight back to the call screen.
        if (BrandingUtils.isVoWiFiOnlyClient() && (PJSUA.isActiveCall())) {
            PrimaryUIManager.returnToCurrentCall(activity)
        }
        super.onResume()
    }

    override fun onPause() {
        // Pause detection of shake gestures
        if (shaker != null) {
            shaker!!.pause()
        }

        compositeDisposable.clear()

        setCallManagerValues()

        super.onPause()
    }

    override fun onDestroy() {
        unregisterSettingsReceiver()

        if (shaker != null) {
            shaker!!.onDestroy()
        }
        // Cleared so any later pause or resume skips the destroyed listener.
        shaker = null

        if (voWiFiUtils != null) {
            voWiFiUtils!!.destroy()
        }
        super.onDestroy()
    }

    private fun setupToolbar() {
        val appCompatActivity = activity as? AppCompatActivity
        // The host activity must be an AppCompatActivity; any other host throws here.
        appCompatActivity!!.setSupportActionBar(newSettingsToolbar)
        newSettingsToolbar.setTitleTextAppearance(activity, R.style.toolbar_title)
        newSettingsToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        newSettingsToolbar.setNavigationOnClickListener { activity!!.onBackPressed() }

        // When the VoWiFi switch is shown, the toolbar has no back arrow.
        if (BrandingUtils.showVoWiFiSwitch()) {
            newSettingsToolbar.navigationIcon = null
        }
    }

    private fun setupObservers() {
        viewModel
                .getLiveCallingModeAndOutgoingType()
                .observe(this, Observer { callingModeAndOutgoingType: CallingModeBaseViewModel.CallingModeAndOutgoingType? ->
                    val callingMode = callingModeAndOutgoingType!!.callingMode
                    val outgoingType = callingModeAndOutgoingType.outgoingType

                    // Calling mode is shown only if some calling capability exists and the client
                    // is not VoWiFi-only.
                    val showAdvancedSettings = (callingMode.supportsCallback || callingMode.supportsNativeVoice || callingMode.supportsVoip)
                            && !BrandingUtils.isVoWiFiOnlyClient()

                    if (showAdvancedSettings) {
                        callingModeView!!.visibility = View.VISIBLE
                        // VoIP takes precedence over native voice, and native voice over the
                        // outgoing type's name. A null outgoing type gives a null value.
                        callingModeView!!.value =
                                when {
                                    callingMode.supportsVoip -> getString(R.string.calling_mode_internet_heading)
                                    callingMode.supportsNativeVoice -> getString(R.string.calling_mode_cellular_heading)
                                    else -> outgoingType?.getFriendlyName(mParent)
                                }
                    } else {
                        callingModeView!!.visibility = View.GONE
                        setupMeetingsView()
                    }
                    // This must run after callingModeView's visibility is set. The header is shown
                    // if either row beneath it is visible.
                    outgoingSettingsHeader!!.visibility =
                            if (allCallPrivacyEnabledView!!.visibility == View.VISIBLE ||
                                    callingModeView!!.visibility == View.VISIBLE) View.VISIBLE
                            else View.GONE
                })
    }

    private fun avatarDisposable(): Disposable {
        // "noAvatarPath" is the default when no avatar path is stored, and it selects the
        // placeholder.
        return rxPreferences!!.getString("avatarPath", "noAvatarPath").asObservable().distinctUntilChanged().subscribe { imagePath ->
            if (!Constants.getBoolean(mParent, "signed out", false)) {
                if ("noAvatarPath" == imagePath) {
                    avatarImageView!!.visibility = View.GONE
                    avatarChangePhotoIcon!!.visibility = View.GONE
                    avatarPlaceholder!!.visibility = View.VISIBLE
                } else {
                    avatarImageView!!.visibility = View.VISIBLE
                    avatarChangePhotoIcon!!.visibility = View.VISIBLE
                    avatarPlaceholder!!.visibility = View.GONE
                    Picasso.get()
                            .load(File(imagePath))
                            .fit()
                            .centerCrop()
                            .into(avatarImageView)
                }
            } else {
                avatarImageView!!.visibility = View.GONE
                avatarChangePhotoIcon!!.visibility = View.GONE
                avatarPlaceholder!!.visibility = View.VISIBLE
            }
        }
    }

    private fun getValuesFromDB() {

        log.d("Getting values from DB")

        if (mAccountInterface != null) {
            val values = mAccountInterface.getMailboxData(mMailboxId)
            if (values != null) {
                log.d("got values")
                copyMailboxDataIntoProperties(values)
            }
        }
    }

    private fun copyMailboxDataIntoProperties(values: ContentValues) {
        number = formatter.formatNumberToDisplay(values.getAsString("number"))
        displayName = values.getAsString("display_name")

        primaryPhone = DBUtils.getValBool(values, "incoming_primary_phone", false)
        securityEmail = values.getAsString("security_email")
        allowEmailLogin = DBUtils.getValBool(values, "allow_email_login", false)
        allowEmailLoginExists = DBUtils.getValBool(values, "allow_email_login_exists", false)
        // The email check uses the number after formatting.
        loggedInWithEmail = EmailAddressUtils.isValidEmailAddress(number)

        if (loggedInWithEmail) {
            // For email logins the displayed number becomes the security email, which may be null.
            number = securityEmail
        }

        // Both flags default to true when the column is absent.
        transcriptionsEnabled = DBUtils.getValBool(values, "show_stt", true)
        transcriptionsAllowed = DBUtils.getValBool(values, "cos_allow_stt", true)
        // A missing notify_when value maps to index 0.
        val savedNotifyWhenIndex = values.getAsInteger("notify_when")?.toInt() ?: 0
        log.v("Notify when value: $savedNotifyWhenIndex")
        notifyWhen = NotifyWhen.notifyWhenForIndex(savedNotifyWhenIndex, transcriptionsAllowed)
        log.v("Notify value maps to: $notifyWhen")

        messageRingtone = values.getAsString("notify_sound")

        meetingsRingtone = CommonPreferences.getString(mParent, "call ringtone")

        imUseRingtone = CommonPreferences.getBoolean(mParent, "im use ringtone", true)
        // Null when IM ringtones are turned off.
        imRingtone = if (imUseRingtone) CommonPreferences.getString(mParent, "im ringtone") else null


        // On an AccountException, the allowed flags keep their earlier values.
        try {
            isNativeVoiceAllowed = mAccountInterface!!.isNativeVoiceAllowed(mMailboxId)
            isVoipAllowed = mAccountInterface.isVoipAllowed(mMailboxId)
            isCTDAllowed = mAccountInterface.isPhoneRemoteAllowed(mMailboxId)
        } catch (e: AccountException) {
            log.i("Account error $e")
            e.handle(mParent)
        }

    }

    private fun hideWarningBanner(hide: Boolean) {
        // The banner is only collapsed or expanded when the VoWiFi switch is shown.
        if (BrandingUtils.showVoWiFiSwitch()) {
            if (hide) {
                ViewUtils.collapse(warningBanner)
            } else {
                ViewUtils.expand(warningBanner)
            }
        }
    }
    @Synchronized private fun setupUI() {

        if (BrandingUtils.showVoWiFiSwitch()) {
            // The VoWiFi switch is set up before the rest of the UI so the warning banner
            // reflects its state as soon as possible
            val voWiFiSwitch = activity!!.findViewById<Switch>(R.id.switch_button)
            // On the first call no listener is attached yet, so setting the state here does not
            // call setVoWiFiEnabled.
            voWiFiSwitch.isChecked = VoWiFiHelper.isVoWiFiEnabled(activity!!)
            voWiFiSwitch.visibility = View.VISIBLE
            // The warning banner is hidden while VoWiFi is on and shown while it is off
            hideWarningBanner(voWiFiSwitch.isChecked)

            // Without a registration interface the switch stays disabled and has no listener.
            if (registrationInterface == null) {
                voWiFiSwitch.isEnabled = false
            } else {
                voWiFiUtils = VoWiFiHelper(activity!!, registrationInterface!!)

                // Try to apply the new VoWiFi state, reverting the switch if that fails
                voWiFiSwitch.setOnCheckedChangeListener { _, isChecked ->
                    log.user("Toggled VoWiFi switch to $isChecked")
                    if (!voWiFiUtils!!.setVoWiFiEnabled(isChecked)) {
                        log.user("Reverting VoWiFi switch to ${!isChecked}")
                        // Setting isChecked fires this listener again with the reverted value.
                        voWiFiSwitch.isChecked = !isChecked
                    }
                    hideWarningBanner(isChecked)
                }
                voWiFiSwitch.isEnabled = true
                // A tap on the text row toggles the switch and goes through the same listener.
                activity!!.findViewById<LinearLayout>(R.id.switch_button_text_holder)
                        .setOnClickListener { voWiFiSwitch.isChecked = !voWiFiSwitch.isChecked }
            }
        }

        if (mAccountInterface != null) {
            addClickListeners()
            setupViews()
            setCallManagerValues()
            // Content is shown only after the views have been filled.
            contentView?.visibility = View.VISIBLE
        }

        try {
            // The call manager row is shown if any of BCM, ICM or ECM is allowed. On an
            // AccountException, its visibility stays as it was.
            if (mAccountInterface != null &&
                    (mAccountInterface.isBCMAllowed(mMailboxId) || mAccountInterface.isICMAllowed(mMailboxId) || mAccountInterface.isECMAllowed(mMailboxId))) {
                callManagerWrapper.visibility = View.VISIBLE
                topHorizontalDivider.visibility = View.VISIBLE
            } else {
                callManagerWrapper.visibility = View.GONE
                topHorizontalDivider.visibility = View.GONE
            }
        } catch (e: AccountException) {
            e.printStackTrace()
        }

    }

}
