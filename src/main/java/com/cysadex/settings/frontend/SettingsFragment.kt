/*
 * Builds and edits the per-mailbox settings screen: account details, calling mode, voicemail
 * notification and ringtones, chat, analytics, audio processing, call-manager presence and the
 * avatar. The inflated view stays hidden until setupUI runs with an account interface available.
 * That happens either in onResume or, if the backing service connects late, in onServiceConnected.
 * A full refresh copies the mailbox row into fields (getValuesFromDB), then setupViews and its
 * setup helpers derive each row's value and visibility from those fields, class-of-service checks
 * and branding flags. Edits come back through dialog listener callbacks, click listeners and
 * onActivityResult; these write to the mailbox row or local preferences and then redraw. A
 * SettingsReceiver, registered when the service connects, reloads and redraws on every settings or
 * class-of-service broadcast.
 */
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
import org.koin.core.parameter.parametersOf
import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContentValues
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Switch
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import butterknife.ButterKnife
import butterknife.OnClick
import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.call.AudioProcessingUtils
import com.cysadex.call.NativeTelephonyUtils
import com.cysadex.call.OutgoingType
import com.cysadex.call.SipStore
import com.cysadex.callmanager.ECMDataStorage
import com.cysadex.callmanager.SimpleICM
import com.cysadex.callmanager.frontend.BCMFragment
import com.cysadex.callmanager.frontend.ECMFragment
import com.cysadex.callmanager.frontend.ICMFragment
import com.cysadex.callmanager.frontend.XCMFragment
import com.cysadex.common.CommonPreferences
import com.cysadex.common.Constants
import com.cysadex.common.EmailAddressUtils
import com.cysadex.common.ResourceVariants
import com.cysadex.common.compat.DeviceCompatibility
import com.cysadex.common.frontend.FrontendUtils
import com.cysadex.contacts.ContactManager
import com.cysadex.contacts.LargeBGContactManager
import com.cysadex.contacts.frontend.ContactsSettingsActivity
import com.cysadex.engine.BCMData
import com.cysadex.engine.CommPortalVersion
import com.cysadex.engine.KickData
import com.cysadex.engine.LocalBinderInterface
import com.cysadex.engine.notifications.PasswordIntent
import com.cysadex.engine.notifications.SecurityEmailIntent
import com.cysadex.global.frontend.PrimaryUIManager
import com.cysadex.global.frontend.TabEnum
import com.cysadex.im.IMDBUtils
import com.cysadex.im.IMFileTransferHelper
import com.cysadex.im.IMSystemHolder
import com.cysadex.im.frontend.IMHelper
import com.cysadex.network.Network
import com.cysadex.pjsip.PJSUA
import com.cysadex.rating.RatingNotificationGenerator
import com.cysadex.tutorial.frontend.TutorialActivity
import com.cysadex.util.AvatarUtils
import com.cysadex.util.FileUtils
import com.cysadex.util.frontend.ViewUtils
import com.cysadex.vm.common.DBUtils
import com.cysadex.vm.engine.VMAccountServerError
import com.cysadex.vm.exceptions.AccountException
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import io.reactivex.disposables.Disposable
import java.io.File
import java.io.FileNotFoundException
import java.net.MalformedURLException
import org.jivesoftware.smack.XMPPException
import org.koin.android.ext.android.get

/**
 * Implements five dialog listener interfaces so each dialog reports its result straight back to
 * this fragment; updateDialogListeners rebinds any surviving dialog to the current instance after
 * the activity is recreated.
 */
class SettingsFragment :
    LoggedInFragment(),
    MobileNumberDialog.Listener,
    ChangePasswordDialog.Listener,
    ChangeSecurityEmailDialog.Listener,
    IMAccountDialog.Listener,
    NotifyWhenDialog.Listener {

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

    /**
     * Shows the call-manager presence state; setCallManagerValues sets its drawable to match the
     * call manager row text.
     */
    @BindView(R.id.iv_settings_presence_indicator)
    lateinit var presenceIndicator: ImageView

    /**
     * Only made visible by setupRhinoClient; no other method here changes it.
     */
    @BindView(R.id.enable_calls_over_wifi)
    lateinit var enableCallsOverWifi: RelativeLayout

    @BindView(R.id.avatar_name_and_number_wrapper)
    lateinit var avatarWrapper: RelativeLayout

    @BindView(R.id.call_manager_wrapper)
    lateinit var callManagerWrapper: LinearLayout

    @BindView(R.id.calls_header_for_rhino)
    lateinit var callsHeaderForRhino: TextView

    /**
     * Collapsed or expanded by hideWarningBanner, which does nothing unless the VoWiFi switch
     * branding is active.
     */
    @BindView(R.id.warning_wrapper)
    lateinit var warningBanner: LinearLayout

    /**
     * Shown and hidden together with callManagerWrapper in setupUI.
     */
    @BindView(R.id.top_horizontal_divider)
    lateinit var topHorizontalDivider: View

    /**
     * The views below are looked up by hand in onCreateView rather than bound. settingsList is
     * walked by setupRhinoClient, which hides every direct child that is a SettingsHeaderView.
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
     * Readable from outside but written only here: filled from the mailbox row in
     * copyMailboxDataIntoProperties and replaced by onUpdateSecurityEmailView after a successful
     * change.
     */
    var securityEmail: String? = null
        private set
    /**
     * Holds the display-formatted number, or the security email when the stored number is itself
     * an email address.
     */
    var number: String? = null
        private set
    var displayName: String? = null
        private set

    /**
     * Mirrors the incoming_primary_phone column; the checkbox click updates it and
     * setIncomingValues writes it back as 1 or 0.
     */
    private var primaryPhone: Boolean = false

    /**
     * True when the formatted stored number is a valid email address; in that case the header
     * phone-number text shows the security email after it changes.
     */
    private var loggedInWithEmail: Boolean = false
    private var allowEmailLogin: Boolean = false
    /**
     * Passed unchanged to ChangeSecurityEmailDialog together with allowEmailLogin.
     */
    private var allowEmailLoginExists: Boolean = false
    /**
     * Connected and without a triggered bad-password event. It is computed in onCreateView and
     * again in onServiceConnected, and it decides the second argument of setEnabledness on the
     * password row.
     */
    private var changePasswordViewAvailable: Boolean = false
    /**
     * Set by onResume when the account interface is still null, so that onServiceConnected issues
     * the settings refresh that onResume could not.
     */
    private var getDataOnServiceConnection: Boolean = false

    /**
     * Both default to true when their column is missing. Their conjunction decides whether
     * notify-when options involving transcriptions are offered and how the stored index maps to a
     * NotifyWhen.
     */
    private var transcriptionsAllowed: Boolean = false
    private var transcriptionsEnabled: Boolean = false

    /**
     * Null until the first copyMailboxDataIntoProperties; the notify-when click listener, the
     * transcription click listener and setupVoicemailViews all assert it non-null.
     */
    private var notifyWhen: NotifyWhen? = null

    /**
     * When false, imRingtone is left null, so getRingtoneName shows the silent label for the chat
     * ringtone row.
     */
    private var imUseRingtone: Boolean = false
    private var imRingtone: String? = null
    private var messageRingtone: String? = null
    private var meetingsRingtone: String? = null

    /**
     * Flipped by each detected shake; setupDevSettingsView shows the dev overrides row only while
     * it is true. With retainInstance set, the flag survives activity recreation.
     */
    private var enableHiddenFeatures: Boolean = false

    private var shaker: ShakeListener? = null

    /**
     * Saved in onSaveInstanceState and restored in onActivityCreated, then overwritten from the
     * account interface whenever copyMailboxDataIntoProperties succeeds; the helpdesk call and the
     * primary-phone and audio-processing rows read them.
     */
    private var isVoipAllowed: Boolean = false
    private var isNativeVoiceAllowed: Boolean = false
    private var isCTDAllowed: Boolean = false

    /**
     * Created in onCreate for this mailbox and used only to place the helpdesk call.
     */
    private lateinit var callHelper: CallHelper
    private var easHelper: EasHelper? = null
    private var voWiFiUtils: VoWiFiHelper? = null
    /**
     * Supplies passwordDaysLeft, which setupPasswordView uses to decide whether the
     * change-password row appears.
     */
    private var passwordExpirationHelper: PasswordExpirationHelper? = null

    /**
     * Null until onServiceConnected; while null, setupUI leaves the VoWiFi switch disabled.
     */
    private var registrationInterface: SipRegistrationInterface? = null
    /**
     * While null, a cropped avatar is not uploaded and the failure dialog is shown instead.
     */
    private var imProcessor: IMProcessor? = null

    /**
     * Non-null only between onServiceConnected and unregisterSettingsReceiver.
     */
    private var settingsReceiver: SettingsReceiver? = null
    /**
     * Kept so that setupUI can reveal the view that onCreateView inflated hidden.
     */
    private var contentView: View? = null

    /**
     * Holds the avatar subscription: added in onResume and cleared in onPause, so the avatar views
     * react to preference changes only while the fragment is resumed.
     */
    private val compositeDisposable = CompositeDisposable()
    private var rxPreferences: RxSharedPreferences? = null
    private val brandingUtils: BrandingUtils by inject()
    private val formatter: CommPortalPhoneNumberUtil by inject()

    /**
     * Koin builds the view model with mAccountInterface as its parameter the first time it is
     * read.
     */
    private val viewModel: CallingModeBaseViewModel by viewModel { parametersOf(mAccountInterface) }


    /**
     * The keys written here must match those read back in onActivityCreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean("isNativeVoiceAllowed", isNativeVoiceAllowed)
        outState.putBoolean("isVoipAllowed", isVoipAllowed)
        outState.putBoolean("isCtdAllowed", isCTDAllowed)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so the fragment instance, and with it all fields, is kept when
        // the host activity is recreated for a configuration change.
        retainInstance = true

        super.onCreate(savedInstanceState)
        // The helpers below need a context, so they are created here, where the fragment is
        // already attached.
        callHelper = CallHelper((mParent as Context), mMailboxId)
        rxPreferences = RxSharedPreferences.create(Constants.getPrefs(activity))
        passwordExpirationHelper = PasswordExpirationHelper(activity)
        easHelper = EasHelper(activity!!)

        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected are never called for
        // this fragment.
        setHasOptionsMenu(true)
    }

    /**
     * Order matters here: existing dialogs are pointed at this instance first, then the saved
     * permission flags are restored, and only after that are the launch extras turned into
     * dialogs.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Dialogs that survived a restart still point at an old SettingsFragment; point them here.
        updateDialogListeners()

        // On a first launch there is no bundle and the flags keep their false defaults until the
        // account data is read.
        if (savedInstanceState != null) {
            isNativeVoiceAllowed = savedInstanceState.getBoolean("isNativeVoiceAllowed")
            isVoipAllowed = savedInstanceState.getBoolean("isVoipAllowed")
            isCTDAllowed = savedInstanceState.getBoolean("isCtdAllowed")
        }

        val intent = activity!!.intent
        // Reads the launch intent of the host activity, so the dialog is opened from outside the
        // settings screen by setting this extra to true.
        if (intent.getBooleanExtra("com.cysadex.cp.Gamma.ChangeSecurityEmail", false)) {
            log.d("Extra indicates that we should show change security email dialog")
            // Unset the extra so that if the activity is destroyed and restarted, we don't
            // recreate the dialog.
            intent.putExtra("com.cysadex.cp.Gamma.ChangeSecurityEmail", false)
            showChangeSecurityEmailDialog()
        }

        checkShowChangePasswordDialog(intent)
    }

    /**
     * Takes any Intent, so it can also be called with a newly delivered one. Clearing the extra
     * before showing makes a second call with the same Intent do nothing.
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

    /**
     * Each tag must match the one passed to show() for that dialog. A dialog that is not present,
     * or whose fragment is of another type, is skipped by the safe cast.
     */
    private fun updateDialogListeners() {
        // Each of the dialogs we might be showing holds a pointer to the SettingsFragment that it
        // should use to display and update its information.  When the activity is destroyed and
        // restarted that pointer refers to an old discarded SettingsFragment, so update the
        // dialogs' listener to this SettingsFragment.
        (fragmentManager!!.findFragmentByTag("MobileNumberDialog") as? MobileNumberDialog)?.listener =
                this
        (fragmentManager!!.findFragmentByTag(
                "ChangePassword") as? ChangePasswordDialog)?.listener = this
        (fragmentManager!!.findFragmentByTag(
                "ChangeSecurityEmailDialog") as? ChangeSecurityEmailDialog)?.listener = this
        (fragmentManager!!.findFragmentByTag("IMAccountDialog") as? IMAccountDialog)?.let {
            it.listener = this

            // The dialog's mailbox ID must also be reset to this fragment's one.
            it.mailboxId = mMailboxId
        }
        (fragmentManager!!.findFragmentByTag(
                "NotifyWhenDialog") as? NotifyWhenDialog)?.listener = this
    }

    /**
     * The hand-bound views are looked up first, then ButterKnife.bind fills the annotated fields;
     * everything after bind may use either kind.
     */
    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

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

        // Must run before setupToolbar and setCallManagerValues, which both read @BindView fields.
        ButterKnife.bind(this, v)
        setupToolbar()

        imSettingsHeader.setTitle(getString(ResourceVariants.get(R.string.settings_im_settings_header)))

        // This first computation may be stale; onServiceConnected recomputes it once the service
        // is up.
        changePasswordViewAvailable = isConnected && isLoggedIn
        // Hidden features start off, so the dev overrides row starts hidden unless a retained
        // instance still has the flag set.
        setupDevSettingsView()

        // Hide the content view until it is ready to be shown.
        v.setVisibility(View.GONE)
        contentView = v
        // Returns at once if the account interface is not yet available; onResume and setupUI call
        // it again later.
        setCallManagerValues()

        return v
    }

    /**
     * BCM is applied first and ECM second, so when both are allowed the ECM profile decides what
     * is shown. For example, BCM with DND on plus an ECM DEFAULT profile ends up showing
     * available. An ECM profile other than DEFAULT, DND or FORWARD leaves whatever was set before,
     * and an AccountException is printed and otherwise ignored.
     */
    private fun setCallManagerValues() {
        if (mAccountInterface != null) {
            try {
                if (mAccountInterface.isBCMAllowed(mMailboxId)) {
                    val bcmData: BCMData = mAccountInterface.getBCMData(mMailboxId)
                    if (bcmData.isDNDEnabled) {
                        presenceIndicator.setImageDrawable(resources.getDrawable(R.drawable.cm_dnd))
                        callManagerView.value = getString(R.string.settings_call_manager_value_dnd)
                    } else {
                        presenceIndicator.setImageDrawable(resources.getDrawable(R.drawable.cm_available))
                        callManagerView.value = getString(R.string.settings_call_manager_value_available)
                    }
                }
                if (mAccountInterface.isECMAllowed(mMailboxId)) {
                    // The ECM profile is read from local storage for this mailbox, not from the
                    // server.
                    val icm = ECMDataStorage.retrieve(mParent, mMailboxId)
                    if (icm.mProfile == SimpleICM.SimpleICMProfile.DEFAULT) {
                        presenceIndicator.setImageDrawable(resources.getDrawable(R.drawable.cm_available))
                        callManagerView.value = getString(R.string.settings_call_manager_value_available)
                    } else if (icm.mProfile == SimpleICM.SimpleICMProfile.DND) {
                        presenceIndicator.setImageDrawable(resources.getDrawable(R.drawable.cm_dnd))
                        callManagerView.value = getString(R.string.settings_call_manager_value_dnd)
                    } else if (icm.mProfile == SimpleICM.SimpleICMProfile.FORWARD) {
                        presenceIndicator.setImageDrawable(resources.getDrawable(R.drawable.bcm_forward))
                        callManagerView.value = getString(R.string.settings_call_manager_value_forward_calls)
                    }

                }
            } catch (e: AccountException) {
                e.printStackTrace()
            }

        }
    }

    /**
     * With an account interface, this asks for a non-forced refresh (false; the refresh menu item
     * passes true) and redraws immediately from the data stored now. Without one, the request is
     * deferred to onServiceConnected through getDataOnServiceConnection.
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
            // Lets the view model re-emit if the outgoing type changed while the screen was away;
            // setupObservers reacts to that emission.
            viewModel.checkOutgoingTypeChanged()
            getValuesFromDB()
            setupUI()
        }

        // Resume detection of shake gesture
        if (shaker != null) {
            shaker!!.resume()
        }

        // A fresh subscription is added on every resume because onPause clears the previous one.
        compositeDisposable.add(avatarDisposable())

        setCallManagerValues()

        // A VoWiFi-only client does not stay on settings during an active call; it jumps back to
        // the call screen.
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

        // clear() disposes the current subscriptions but leaves the container usable, unlike
        // dispose(), so the next onResume can add to it again.
        compositeDisposable.clear()

        setCallManagerValues()

        super.onPause()
    }

    /**
     * The receiver may already be gone if the service disconnected earlier;
     * unregisterSettingsReceiver tolerates that.
     */
    override fun onDestroy() {
        unregisterSettingsReceiver()

        if (shaker != null) {
            shaker!!.onDestroy()
        }
        shaker = null

        if (voWiFiUtils != null) {
            voWiFiUtils!!.destroy()
        }
        super.onDestroy()
    }

    /**
     * The host must be an AppCompatActivity; otherwise the safe cast gives null and the assertion
     * throws. The back arrow calls the activity's onBackPressed.
     */
    private fun setupToolbar() {
        val appCompatActivity = activity as? AppCompatActivity
        appCompatActivity!!.setSupportActionBar(newSettingsToolbar)
        newSettingsToolbar.setTitleTextAppearance(activity, R.style.toolbar_title)
        newSettingsToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        newSettingsToolbar.setNavigationOnClickListener { activity!!.onBackPressed() }

        // When the VoWiFi switch branding is on, the navigation icon set just above is removed
        // again, so no back arrow is shown.
        if (BrandingUtils.showVoWiFiSwitch()) {
            newSettingsToolbar.navigationIcon = null
        }
    }

    /**
     * Called from onServiceConnected. The calling mode row is shown when the mode supports
     * callback, native voice or VoIP and the client is not VoWiFi-only. Its text prefers the
     * internet heading, then the cellular heading, then the outgoing type's friendly name; for
     * example, native voice without VoIP gives the cellular heading. When the row is hidden, the
     * meetings settings are set up instead.
     */
    private fun setupObservers() {
        viewModel
                .liveCallingModeAndOutgoingType
                .observe(this, Observer { callingModeAndOutgoingType: CallingModeBaseViewModel.CallingModeAndOutgoingType? ->
                    val callingMode = callingModeAndOutgoingType!!.callingMode
                    val outgoingType = callingModeAndOutgoingType.outgoingType

                    val showAdvancedSettings = (callingMode.supportsCallback || callingMode.supportsNativeVoice || callingMode.supportsVoip)
                            && !BrandingUtils.isVoWiFiOnlyClient()

                    if (showAdvancedSettings) {
                        callingModeView!!.visibility = View.VISIBLE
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
                    // The outgoing header follows the current visibility of the privacy row and
                    // the calling mode row; with either visible it is shown, otherwise hidden.
                    outgoingSettingsHeader!!.visibility =
                            if (allCallPrivacyEnabledView!!.visibility == View.VISIBLE ||
                                    callingModeView!!.visibility == View.VISIBLE) View.VISIBLE
                            else View.GONE
                })
    }

    /**
     * RxSharedPreferences emits the current avatarPath at once and again on every change, while
     * distinctUntilChanged drops repeats of the same path. The default "noAvatarPath" marks that
     * no avatar is set. A signed-out user always sees the placeholder, whatever the stored path.
     */
    private fun avatarDisposable(): Disposable {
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
                    // fit() and centerCrop() scale the stored file to the circular view's size,
                    // cropping the overflow.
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

    /**
     * A null mailbox row leaves every field with its previous value.
     */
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

    /**
     * Every field the setup helpers read comes from here. When the formatted number is an email
     * address, number is replaced by the security email, which may be null.
     */
    private fun copyMailboxDataIntoProperties(values: ContentValues) {
        number = formatter.formatNumberToDisplay(values.getAsString("number"))
        displayName = values.getAsString("display_name")

        primaryPhone = DBUtils.getValBool(values, "incoming_primary_phone", false)
        securityEmail = values.getAsString("security_email")
        allowEmailLogin = DBUtils.getValBool(values, "allow_email_login", false)
        allowEmailLoginExists = DBUtils.getValBool(values, "allow_email_login_exists", false)
        loggedInWithEmail = EmailAddressUtils.isValidEmailAddress(number)

        if (loggedInWithEmail) {
            number = securityEmail
        }

        // Missing columns default to true, so both the toggle and its permission start on for a
        // row that never stored them.
        transcriptionsEnabled = DBUtils.getValBool(values, "show_stt", true)
        transcriptionsAllowed = DBUtils.getValBool(values, "cos_allow_stt", true)
        // A missing notify_when column is treated as index 0. The mapping also depends on
        // transcriptionsAllowed, so the same index can give a different NotifyWhen when
        // transcriptions are not allowed.
        val savedNotifyWhenIndex = values.getAsInteger("notify_when") ?: 0
        log.v("Notify when value: $savedNotifyWhenIndex")
        notifyWhen = NotifyWhen.notifyWhenForIndex(savedNotifyWhenIndex, transcriptionsAllowed)
        log.v("Notify value maps to: $notifyWhen")

        messageRingtone = values.getAsString("notify_sound")

        // The meetings ringtone lives in local preferences, not in the mailbox row.
        meetingsRingtone = CommonPreferences.getString(mParent, "call ringtone")

        imUseRingtone = CommonPreferences.getBoolean(mParent, "im use ringtone", true)
        // imRingtone is null whenever the chat ringtone is turned off, even if a URI is still
        // stored.
        imRingtone = if (imUseRingtone) CommonPreferences.getString(mParent, "im ringtone") else null


        // If the account interface throws, the exception is handled and the three flags keep their
        // previous values, which may be the ones restored from the saved state.
        try {
            isNativeVoiceAllowed = mAccountInterface!!.isNativeVoiceAllowed(mMailboxId)
            isVoipAllowed = mAccountInterface.isVoipAllowed(mMailboxId)
            isCTDAllowed = mAccountInterface.isPhoneRemoteAllowed(mMailboxId)
        } catch (e: AccountException) {
            log.i("Account error $e")
            e.handle(mParent)
        }

    }

    /**
     * Collapses the banner when hide is true and expands it otherwise, and only when the VoWiFi
     * switch branding is active.
     */
    private fun hideWarningBanner(hide: Boolean) {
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
            voWiFiSwitch.isChecked = VoWiFiHelper.isVoWiFiEnabled(activity!!)
            voWiFiSwitch.visibility = View.VISIBLE
            // The warning banner is hidden while VoWiFi is on and shown while it is off
            hideWarningBanner(voWiFiSwitch.isChecked)

            // The switch stays disabled until onServiceConnected supplies the registration
            // interface and calls setupUI again.
            if (registrationInterface == null) {
                voWiFiSwitch.isEnabled = false
            } else {
                // setupUI runs many times, so the previous helper is destroyed before being
                // replaced.
                voWiFiUtils?.destroy()
                voWiFiUtils = VoWiFiHelper(activity!!, registrationInterface!!)

                // Try to apply the new VoWiFi state, reverting the switch if that fails
                voWiFiSwitch.setOnCheckedChangeListener { _, isChecked ->
                    log.user("Toggled VoWiFi switch to $isChecked")
                    if (!voWiFiUtils!!.setVoWiFiEnabled(isChecked)) {
                        log.user("Reverting VoWiFi switch to ${!isChecked}")
                        voWiFiSwitch.isChecked = !isChecked
                    }
                    hideWarningBanner(voWiFiSwitch.isChecked)
                }
                voWiFiSwitch.isEnabled = true
                // Tapping the text beside the switch toggles the switch, which fires the
                // checked-change listener above.
                activity!!.findViewById<LinearLayout>(R.id.switch_button_text_holder)
                        .setOnClickListener { voWiFiSwitch.isChecked = !voWiFiSwitch.isChecked }
            }
        }

        // The content view becomes visible only on this path, so without an account interface the
        // screen stays blank.
        if (mAccountInterface != null) {
            addClickListeners()
            setupViews()
            setCallManagerValues()
            contentView?.visibility = View.VISIBLE
        }

        // The call manager section is shown if any of BCM, ICM or ECM is allowed; on an
        // AccountException both views keep their previous visibility.
        try {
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

    /**
     * Each call creates new listener objects, so the long-click counters below restart at zero
     * whenever setupUI runs.
     */
    private fun addClickListeners() {
        // Captured once so the tutorials intent uses the mailbox id current at binding time.
        val mailboxId = mMailboxId

        log.i("addClickListeners")
        callingModeView.setOnClickListener {
            log.user("Clicked on Calling Mode")

            // With VoIP or native voice allowed the user chooses a calling mode; otherwise only
            // the advanced options screen is offered.
            if (mAccountInterface.isVoipAllowed(mMailboxId) || mAccountInterface.isNativeVoiceAllowed(mMailboxId)) {
                val intent = Intent(activity, CallingModeActivity::class.java)
                startActivity(intent)
            } else {
                val intent = Intent(activity, CallingModeAdvancedOptionsActivity::class.java)
                startActivity(intent)
            }
        }

        meetingRingtoneView.setOnClickListener {
            log.user("Clicked on meetings ringtone view")
            // Each picker gets its own request code so onActivityResult can route the result. The
            // meetings picker uses the ringtone type with no silent option, while the two
            // notification pickers allow silent.
            pickRingtone(meetingsRingtone, MEETINGS_RINGTONE_ACTIVITY, RingtoneManager.TYPE_RINGTONE,
                    Settings.System.DEFAULT_RINGTONE_URI, false)
        }

        notifyWhenView.setOnClickListener {
            log.user("Clicked on notify me when view")
            // The meeting option is offered only when transcriptions are both allowed and enabled.
            val showMeeting = transcriptionsAllowed && transcriptionsEnabled
            val dialog = NotifyWhenDialog.newInstance(showMeeting, notifyWhen!!)
            dialog.listener = this
            dialog.show(fragmentManager, "NotifyWhenDialog")
        }

        changePasswordView.setOnClickListener {
            log.user("Change password clicked")
            showChangePasswordDialog()
        }

        // Both stored flags receive the same value, and setupAllCallPrivacyEnabledView shows the
        // box checked only when both are true.
        allCallPrivacyEnabledView.setOnClickListener {
            val newState = allCallPrivacyEnabledView.isChecked
            log.user("Toggled Privacy to ${if (newState) "on" else "off"}")
            Constants.putBoolean(mParent, "com.cysadex.cp.Gamma.OirEnabled", newState)
            Constants.putBoolean(mParent, "com.cysadex.cp.Gamma.TirEnabled", newState)
        }

        messagesRingtoneView.setOnClickListener {
            log.user("Clicked on message ringtone view")
            pickRingtone(messageRingtone, MESSAGE_RINGTONE_ACTIVITY, RingtoneManager.TYPE_NOTIFICATION,
                    Settings.System.DEFAULT_NOTIFICATION_URI, true)
        }

        imRingtoneView.setOnClickListener {
            log.user("Clicked on IM ringtone view")
            pickRingtone(imRingtone, IM_RINGTONE_ACTIVITY, RingtoneManager.TYPE_NOTIFICATION,
                    Settings.System.DEFAULT_NOTIFICATION_URI, true)
        }

        // A second long click dumps the IM database and file transfer directory
        imRingtoneView.setOnLongClickListener(object : View.OnLongClickListener {
            // Counted per listener object; every second long click dumps the data and resets the
            // count. Returning true consumes the long click, so no normal click follows it.
            private var numberOfLongClicks = 0
            override fun onLongClick(v: View): Boolean {
                numberOfLongClicks++
                if (numberOfLongClicks == 2) {
                    log.user("Long clicked to dump IM database")
                    IMDBUtils.dumpDatabase(activity)
                    IMFileTransferHelper.dumpFileTransferDirectory(activity)
                    numberOfLongClicks = 0
                }
                return true
            }
        })

        mobileNumberView.setOnClickListener {
            log.user("Clicked on mobile number view")
            val dialog = MobileNumberDialog()
            dialog.listener = this
            dialog.show(fragmentManager, "MobileNumberDialog")
        }

        // The current security email is written to the user log before the dialog opens.
        securityEmailView.setOnClickListener {
            log.user("Clicked on security email view - " + "populating with current address: " + securityEmail)
            showChangeSecurityEmailDialog()
        }

        tutorialsView.setOnClickListener {
            log.user("Clicked on tutorials")
            val intent = Intent(mParent, TutorialActivity::class.java)
                    .putExtra("com.cysadex.cp.Gamma.MailboxId", mailboxId)
                    .putExtra("com.cysadex.cp.Gamma.IsAppInitialization", false)
            startActivity(intent)
        }

        // The LaunchedFromSettings extra is also set for the about and terms screens below.
        sendReportView.setOnClickListener {
            log.user("Selected send feedback")
            val intent = Intent(mParent, SendLogActivity::class.java)
            intent.putExtra("LaunchedFromSettings", true)
            startActivity(intent)
        }

        aboutView.setOnClickListener {
            log.user("Clicked on about view")
            val intent = Intent(mParent, AboutActivity::class.java)
            intent.putExtra("LaunchedFromSettings", true)
            startActivity(intent)
        }

        appTermsView.setOnClickListener {
            log.user("Selected view application terms")
            startActivity(brandingUtils.getIntentForAppTerms()
                    .putExtra("LaunchedFromSettings", true))
        }

        carrierTermsView.setOnClickListener {
            log.user("Selected view carrier terms")
            startActivity(brandingUtils.getIntentForCarrierTerms()
                    .putExtra("LaunchedFromSettings", true))
        }

        helpView.setOnClickListener {
            log.user("Selected help")
            startActivity(Intent(
                    Intent.ACTION_VIEW, Uri.parse(brandingUtils.helpUrl)))
        }

        // An empty or null helpdesk number makes the click do nothing. When more than one outgoing
        // type is possible, OutgoingType.ASK lets the user choose; otherwise the call starts with
        // the default type.
        callHelpdeskView.setOnClickListener {
            val helpdeskNumber = brandingUtils.helpdeskNumber
            if (!helpdeskNumber.isNullOrEmpty()) {
                log.user("Calling helpdesk number $helpdeskNumber")
                if (OutgoingType.countOutgoingTypes(isVoipAllowed, isCTDAllowed) > 1) {
                    callHelper.startCall(helpdeskNumber,
                            null,
                            "Calling helpdesk from settings",
                            true,
                            OutgoingType.ASK)
                } else {
                    callHelper.startCall(helpdeskNumber,
                            null,
                            "Calling helpdesk from settings",
                            true)
                }
            }
        }
        
        devOverridesView.setOnClickListener {
            log.user("Clicked to view Dev Settings")
            val intent = Intent(mParent, DevOverridesPrefActivity::class.java)
            startActivity(intent)
        }

        // The checkbox has already toggled by the time this runs, so isChecked is the new value.
        // It is written to the mailbox row at once, then logged to analytics.
        incomingPrimaryPhoneView.setOnClickListener {
            val newValue = incomingPrimaryPhoneView.isChecked
            log.user("Changed the state of primary (via checkbox) to: $newValue")
            primaryPhone = newValue
            setIncomingValues()
            AnalyticsAgent.logEvent("Setting changed",
                    "Setting changed",
                    "Incoming primary phone",
                    "Primary phone",
                    newValue)
        }
        
        // The checkbox has already toggled when this runs; if the EAS check fails, the toggle is
        // reverted. On success, the current notifyWhen value is re-mapped with the new
        // allowed-and-enabled flag, so an option that depends on transcriptions can become a
        // different NotifyWhen and is saved through setNotifyWhen.
        transcriptionsView.setOnClickListener { 
            val checkCompleted = mLoggedInHelper.checkEasActionCanComplete(R.string.error_toast_preamble_update)
            if (checkCompleted) {
                transcriptionsEnabled = transcriptionsView.isChecked
                log.user("Changed transcriptions (via checkbox) to $transcriptionsEnabled")
                setTranscriptions()
                setNotifyWhen(NotifyWhen.notifyWhenForIndex(notifyWhen!!.value, transcriptionsAllowed && transcriptionsEnabled))
            } else {
                log.w("User tried to change transcriptions but could not")
                transcriptionsView.isChecked = !transcriptionsView.isChecked
            }
        }

        // With no stored chat address, the click opens the chat tab and closes this activity
        // instead of showing the account dialog.
        imAddressView.setOnClickListener {
            log.user("IM address clicked")
            val imAddress = Constants.getString(mParent, "im_address", "")
            if (imAddress.isEmpty()) {
                PrimaryUIManager.showTab(activity, TabEnum.CHAT, mMailboxId, 0)
                activity!!.finish()
            } else {
                val dialog = IMAccountDialog.newInstance(imAddress, mMailboxId)
                dialog.listener = this
                dialog.show(fragmentManager, "IMAccountDialog")
            }
        }

        contactsToDisplayView.setOnClickListener {
            log.user("Clicked to view Contacts to Display")
            val intent = Intent(mParent, ContactsSettingsActivity::class.java)
                    .putExtra("com.cysadex.cp.Gamma.MailboxId", mMailboxId)
            startActivity(intent)
        }

        // A second long click dumps the Android contacts database, a fourth the Accession one
        val contactsPageLongClickListener = object : View.OnLongClickListener {
            private var numberOfLongClicks = 0
            override fun onLongClick(v: View): Boolean {
                numberOfLongClicks++
                when (numberOfLongClicks) {
                    2 -> {
                        log.user("Long clicked to dump Android Contact database")
                        get<ContactManager>().dumpAndroidContactsDatabase(mParent, mContactsInterface)
                    }
                    4 -> {
                        log.user("Long clicked to dump Accession Contact database")
                        get<LargeBGContactManager>().dumpAccessionContactsDatabase(mParent)
                        numberOfLongClicks = 0
                    }
                }
                return true
            }
        }

        contactsToDisplayView.setOnLongClickListener(contactsPageLongClickListener)

        // In both directions the analytics event is sent while the stored flag is still true. When
        // disabling, the event goes out before the flag is cleared; when enabling, it goes out
        // after the flag is set.
        analyticsView.setOnClickListener {
            val newState = analyticsView.isChecked
            log.user("Analytics ${if (newState) "enabled" else "disabled"}")
            if (!newState) {
                AnalyticsAgent.logEvent("Setting changed",
                        "Setting changed",
                        "Analytics enabled",
                        "Enabled",
                        false)

                // Turning analytics off also cancels the rating notification.
                ContextCompat.getSystemService(mParent, NotificationManager::class.java)!!
                        .cancel(RatingNotificationGenerator.NOTIFICATION_RATING_ID)
            }

            Constants.putBoolean(mParent, "com.cysadex.cp.Gamma.AnalyticsEnabled", newState)

            if (newState) {
                AnalyticsAgent.logEvent("Setting changed",
                        "Setting changed",
                        "Analytics enabled",
                        "Enabled",
                        true)
            }
        }

        // Either toggle saves both checkbox states, so the stored pair always matches what is
        // shown.
        audioProcessingSoftwareView.setOnClickListener {
            log.i("Toggled software audio processing")
            updateAudioProcessingSettings()
        }

        audioProcessingHardwareView.setOnClickListener {
            log.i("Toggled hardware audio processing")
            updateAudioProcessingSettings()
        }

        // Removes both stored overrides and reloads the checkboxes from the device defaults.
        audioProcessingClearView.setOnClickListener {
            log.user("Reset audio processing settings to defaults")
            clearAudioProcessingSettings()
        }
    }

    // MobileNumberDialog.Listener
    override fun onNumberEntered(number: String) {
        // Only the displayed value is updated here; the stored mobile number, which
        // setupMobileNumberEntryView reads, is not written in this method.
        updateMobileNumber(number)
    }

    // ChangeSecurityEmailDialog.Listener
    override fun onChangeSecurityEmail(
        newSecurityEmail: String,
        newAllowEmailLogin: Boolean,
        callback: KickData.KickCallback
    ): Boolean {

        // Returns true only when the change request was actually sent. The EAS check must pass and
        // the fragment must still be added; otherwise the dialog gets false.
        var actionStarted = false
        if (isAdded &&
            mLoggedInHelper.checkEasActionCanComplete(R.string.error_toast_preamble_update)
        ) {
            mAccountInterface.changeSecurityEmail(
                mMailboxId,
                newSecurityEmail,
                newAllowEmailLogin,
                callback
            )
            actionStarted = true
        }
        return actionStarted
    }

    // ChangeSecurityEmailDialog.Listener
    override fun onUpdateSecurityEmailView(securityEmail: String?, allowEmailLogin: Boolean) {

        // Ignored once the fragment is detached. A null or empty address is shown as the not-set
        // label.
        if (isAdded) {
            this.securityEmail = securityEmail
            this.allowEmailLogin = allowEmailLogin

            val formattedSecurityEmail = formatEmailAddressForDisplay(securityEmail)
            securityEmailView.value = formattedSecurityEmail
            if (loggedInWithEmail) {
                phoneNumber.text = formattedSecurityEmail
            }

            log.i(
                "Security email set to '" + securityEmail +
                        "', maybe clearing persistent notification for mailbox id " + mMailboxId
            )

            // If security email was successfully saved, clear any persistent security
            // email collection notifications.
            if (!securityEmail.isNullOrEmpty() && mMailboxId != -1L) {
                // The pending notification is cleared only for a non-empty address and a real
                // mailbox id, not -1.
                SecurityEmailIntent.get().clear(activity, mMailboxId)
            }
        }
    }

    /**
     * BCM is checked first here, then ECM, then ICM. The chosen fragment replaces the activity's
     * content area and is added to the back stack. commitAllowingStateLoss lets the commit go
     * through even after the state has been saved.
     */
    @OnClick(R.id.ll_settings_call_manager)
    fun onCallManagerClicked() {
        try {
            val callManagerFragment: XCMFragment? = when {
                mAccountInterface.isBCMAllowed(mMailboxId) -> BCMFragment()
                mAccountInterface.isECMAllowed(mMailboxId) -> ECMFragment()
                mAccountInterface.isICMAllowed(mMailboxId) -> ICMFragment()
                else -> null
            }

            if (callManagerFragment != null) {
                fragmentManager!!
                    .beginTransaction()
                    .replace(android.R.id.content, callManagerFragment)
                    .addToBackStack("")
                    .commitAllowingStateLoss()
            }

        } catch (e: AccountException) {
            e.printStackTrace()
        }
    }

    // Private methods

    private fun showChangeSecurityEmailDialog() {
        // An unset securityEmail is passed as an empty address.
        val changeSecurityEmailDialog = ChangeSecurityEmailDialog.newInstance(
            securityEmail ?: "",
            allowEmailLogin,
            allowEmailLoginExists
        )
        // Unlike showChangePasswordDialog, this does not look for an existing dialog, so each call
        // creates and shows a new one.
        changeSecurityEmailDialog.listener = this
        changeSecurityEmailDialog.show(fragmentManager, "ChangeSecurityEmailDialog")
    }

    /**
     * Reuses a dialog already registered under the ChangePassword tag and shows it only if it is
     * not yet added, so the launch extra and the row click cannot stack two copies.
     */
    private fun showChangePasswordDialog() {
        val fragmentManager = fragmentManager
        val fragment = fragmentManager!!.findFragmentByTag("ChangePassword")
        var changePasswordDialog: ChangePasswordDialog? = fragment as? ChangePasswordDialog
        if (changePasswordDialog == null) {
            // Tells the dialog whether the PIN must be reset along with the password.
            val resetPinNedeedForPasswordChange = Constants.getBoolean(
                mParent,
                "com.cysadex.cp.Gamma.SyncPINAndPassword",
                false
            )
            changePasswordDialog =
                ChangePasswordDialog.newInstance(resetPinNedeedForPasswordChange)
            changePasswordDialog.listener = this
        }

        if (!changePasswordDialog.isAdded) {
            changePasswordDialog.show(fragmentManager, "ChangePassword")
        }
    }

    /**
     * Loads the device's audio processing settings into both checkboxes. It returns true if either
     * box had to change. For example, hardware shown checked but the device settings say false
     * gives true.
     */
    private fun setAudioProcessingCheckboxes(): Boolean {
        val deviceSettings = AudioProcessingUtils.getDeviceSettings(mParent)
        val hardwareSupported = deviceSettings.useHardware()
        val softwareSupported = deviceSettings.useSoftware()

        // Keep track of if the user has changed the checkbox settings - if so we need to inform
        // them of the features used by their selections.
        var userHasChangedHardwareCheckbox = false
        var userHasChangedSoftwareCheckbox = false

        if (hardwareSupported != audioProcessingHardwareView.isChecked) {
            userHasChangedHardwareCheckbox = true
        }

        if (softwareSupported != audioProcessingSoftwareView.isChecked) {
            userHasChangedSoftwareCheckbox = true
        }

        audioProcessingHardwareView.isChecked = hardwareSupported
        audioProcessingSoftwareView.isChecked = softwareSupported

        return userHasChangedHardwareCheckbox || userHasChangedSoftwareCheckbox
    }

    /**
     * Stores exactly what the two checkboxes show; the device settings read by
     * setAudioProcessingCheckboxes then reflect these choices.
     */
    private fun updateAudioProcessingSettings() {
        val hardwareAudioProcessingEnabled = audioProcessingHardwareView.isChecked
        val softwareAudioProcessingEnabled = audioProcessingSoftwareView.isChecked

        log.user(
            "Hardware audio processing "
                    + if (hardwareAudioProcessingEnabled) "enabled" else "disabled"
        )
        log.user(
            "Software audio processing "
                    + if (softwareAudioProcessingEnabled) "enabled" else "disabled"
        )

        Constants.putBoolean(
            mParent,
            "com.cysadex.cp.Gamma.AudioProcessingHardwareEnabled", hardwareAudioProcessingEnabled
        )
        Constants.putBoolean(
            mParent,
            "com.cysadex.cp.Gamma.AudioProcessingSoftwareEnabled", softwareAudioProcessingEnabled
        )
    }

    /**
     * The toast reports success when resetting changed at least one checkbox, and the fail text
     * when the boxes already showed the defaults.
     */
    private fun clearAudioProcessingSettings() {
        // Clear stored preferences for this device.
        Constants.remove(mParent, "com.cysadex.cp.Gamma.AudioProcessingHardwareEnabled")
        Constants.remove(mParent, "com.cysadex.cp.Gamma.AudioProcessingSoftwareEnabled")

        // Update the checkboxes to reflect the new default values.
        val changedToFeatures = setAudioProcessingCheckboxes()

        val notificationTextId: Int = if (changedToFeatures) {
            R.string.settings_audio_processing_clear_toast_success
        } else {
            R.string.settings_audio_processing_clear_toast_fail
        }

        Toast.makeText(activity, getString(notificationTextId), Toast.LENGTH_LONG)
            .show()

    }

    /**
     * A null number becomes empty and is shown as the not-set label; nothing happens once the
     * fragment is detached.
     */
    private fun updateMobileNumber(mobileNumber: String?) {
        if (isAdded) {
            mobileNumberView.value = formatMobileNumberForDisplay(mobileNumber ?: "")
        }
    }

    /**
     * Writes the new index to the notify_when column, redraws the whole UI, logs the value, then
     * sets the row text. Nothing happens once the fragment is detached.
     */
    private fun setNotifyWhen(newNotifyWhen: NotifyWhen) {
        if (isAdded) {
            log.d("setNotifyWhen $newNotifyWhen")
            notifyWhen = newNotifyWhen
            val values = ContentValues(1)
            val value = newNotifyWhen.value
            values.put("notify_when", value)
            mAccountInterface.updateMailbox(mMailboxId, values)

            setupUI()

            AnalyticsAgent.logEvent(
                "Setting changed",
                "Setting changed",
                "Notify me when",
                "When",
                value
            )

            notifyWhenView.value = newNotifyWhen.getString(mParent)
        }
    }

    /**
     * Sends the current transcriptionsEnabled to the account interface; the caller must update the
     * field first.
     */
    private fun setTranscriptions() {
        log.d("setTranscriptions")
        mAccountInterface.enableTranscriptions(mMailboxId, transcriptionsEnabled)
        AnalyticsAgent.logEvent(
            "Setting changed",
            "Setting changed",
            "Transcripts",
            "Enabled",
            transcriptionsEnabled
        )
    }

    /**
     * A null ringtone is written as-is, and getRingtoneName then shows the silent label.
     */
    private fun setMessageRingtone() {
        log.d("setMessageRingtone")
        val values = ContentValues(1)
        values.put("notify_sound", messageRingtone)
        mAccountInterface.updateMailbox(mMailboxId, values)

        setupUI()
    }

    /**
     * A null value stores nothing; the UI is still redrawn.
     */
    private fun setRingtone(which: String, value: String?) {
        value?.let { CommonPreferences.putString(mParent, which, it) }

        setupUI()
    }

    /**
     * The boolean is stored as 1 or 0 in the mailbox row.
     */
    private fun setIncomingValues() {
        log.d("setIncomingValues")
        val values = ContentValues(1)
        values.put("incoming_primary_phone", if (primaryPhone) 1 else 0)
        mAccountInterface.updateMailbox(mMailboxId, values)
    }

    /**
     * A null value, or a URI the ringtone manager cannot resolve, shows the silent label.
     */
    private fun getRingtoneName(ringtone: String?): String {
        if (ringtone != null) {
            val ringtoneRef = RingtoneManager.getRingtone(mParent, Uri.parse(ringtone))
            if (ringtoneRef != null) {
                return ringtoneRef.getTitle(mParent)
            }
        }
        return getString(R.string.settings_ringtone_silent)
    }

    /**
     * Called from onServiceConnected so the password row reflects the connection state once the
     * service is available.
     */
    private fun checkChangePasswordViewStateChanged() {
        changePasswordViewAvailable = isConnected && isLoggedIn
    }

    private val isConnected: Boolean
        get() = if (DeviceCompatibility.isEmulator) {
            // The emulator is always treated as connected.
            true
        } else Network.getInstance(mParent).isConnected

    /**
     * Logged in means that no bad-password event has been triggered for this mailbox.
     */
    private val isLoggedIn: Boolean
        get() {
            val passwordIntent = PasswordIntent.get()
            val badPasswordEvent = passwordIntent.triggered(mParent, mMailboxId)
            return badPasswordEvent == null
        }

    /**
     * A null current value opens the picker with nothing preselected. The result comes back to
     * onActivityResult under requestCode.
     */
    private fun pickRingtone(
        current: String?, requestCode: Int, type: Int, def: Uri?,
        includeSilent: Boolean
    ) {
        log.i("pickRingtone current $current default $def")
        startActivityForResult(
            Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.settings_ringtone_title))
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, type)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, def)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, includeSilent)
                .putExtra(
                    RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                    if (current == null) null else Uri.parse(current)
                ),
            requestCode
        )
    }

    /**
     * Handles both the avatar crop result and the three ringtone pickers; the crop result goes
     * through the first block and then through the generic result handling below.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        var picked: String? = null
        var field: String? = null
        // Only these two codes get a field label; every other request code leaves field null in the
        // analytics events below.
        when (requestCode) {
            MESSAGE_RINGTONE_ACTIVITY -> field = "Messages ringtone"
            IM_RINGTONE_ACTIVITY -> field = "IM ringtone"
        }

        // Result of the avatar crop activity.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                // Starts at the generic message and is changed only for the XMPP error codes
                // below.
                var error = R.string.avatar_could_not_be_changed
                try {
                    val cropImageUri = result.uri
                    // The uncompressed file goes to the account server and to the stored path,
                    // while the compressed copy is sent to the chat processor.
                    val file = FileUtils.createFileFromUri(activity, cropImageUri)

                    val compressedFile = FileUtils.compressImage(file)
                    if (compressedFile != null && imProcessor != null) {
                        changeAvatar(file)
                        imProcessor!!.changeAvatar(compressedFile)
                        // Writing avatarPath makes the avatar subscription, if the fragment is
                        // resumed, show the new image.
                        Constants.putString(activity, "avatarPath", file.toString())
                    } else {
                        showAvatarFailedDialog(R.string.avatar_could_not_be_changed)
                    }
                } catch (ex: FileNotFoundException) {
                    showAvatarFailedDialog(R.string.avatar_could_not_be_changed)
                } catch (ex: RuntimeException) {
                    showAvatarFailedDialog(R.string.avatar_could_not_be_changed)
                } catch (e: MalformedURLException) {
                    showAvatarFailedDialog(R.string.avatar_could_not_be_changed)
                } catch (e: XMPPException) {
                    // Code 405 maps to the service-disabled message and 503 to the
                    // service-unavailable message; any other code gets the generic one.
                    error = if (e.xmppError.code == 405) {
                        log.w("Received a 405 from the XMPP server")
                        R.string.cant_change_avatar_service_disabled
                    } else if (e.xmppError.code == 503) {
                        log.w("Received a 503 from the XMPP server")
                        R.string.cant_change_avatar_service_unavailable
                    } else {
                        R.string.avatar_could_not_be_changed
                    }

                    showAvatarFailedDialog(error)
                }
            }
        }

        if (resultCode == Activity.RESULT_OK) {
            // For the crop request and for a picker result this reads the picked-ringtone
            // extra too; with no such extra, picked stays null and no branch below matches. A
            // successful result must carry data, or the non-null assertion throws.
            val uri = data!!.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            picked = uri?.toString()
            // The request code decides which field receives the picked URI; any other code changes
            // no setting here.
            when (requestCode) {
                MESSAGE_RINGTONE_ACTIVITY -> {
                    messageRingtone = picked
                    log.user("Message Ringtone picked URI: $picked")
                    setMessageRingtone()
                }
                // This ringtone is kept in local preferences, while the messages ringtone is
                // written to the mailbox row.
                MEETINGS_RINGTONE_ACTIVITY -> {
                    meetingsRingtone = picked
                    log.user("Meetings Ringtone picked URI: $picked")
                    setRingtone("call ringtone", picked)
                }
                IM_RINGTONE_ACTIVITY -> {
                    imRingtone = picked
                    log.user("IM Ringtone picked URI: $picked")
                    setRingtone("im ringtone", picked)
                    // Picking silent stores null and turns the chat ringtone off, so later reads
                    // leave imRingtone null.
                    imUseRingtone = picked != null
                    CommonPreferences.putBoolean(mParent, "im use ringtone", imUseRingtone)
                }
            }
            // field stays null for the meetings picker and the crop request, so their events carry
            // no field label.
            AnalyticsAgent.logEvent(
                "Setting changed",
                "Setting changed",
                field
            )
        } else {
            AnalyticsAgent.logEvent(
                "Setting changed",
                "Setting changed",
                field,
                "Cancelled",
                "Cancelled"
            )
        }
    }

    /**
     * Only sends the avatar when the EAS version check passes; otherwise it just logs. The caller
     * still forwards the image to the chat processor and stores the path.
     */
    private fun changeAvatar(avatarFile: File) {
        // Avatars can only be changed if the EAS version is later than 9.1.10.06
        val validEasVersion = CommPortalVersion("9.1.10.06")
        if (easHelper!!.isEasVersionGreaterThan(validEasVersion)) {
            val base64Avatar = AvatarUtils.fileToBase64(avatarFile)
            mAccountInterface.changeAvatar(mMailboxId, base64Avatar, ChangeAvatarCallback())
        } else {
            log.i("EAS version must be at least ", "9.1.10.06", " to change avatar.")
        }
    }

    /**
     * Shows a plain message with one OK button that only dismisses.
     */
    private fun showAvatarFailedDialog(@StringRes msg: Int) {
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setMessage(msg).setPositiveButton(R.string.global_OK, null).show()
    }

    /**
     * A VoWiFi-only client gets no settings menu items, but any menu present is still tinted when
     * attached.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (!BrandingUtils.isVoWiFiOnlyClient()) {
            log.d("Creating menu bar")
            menu.clear()
            inflater.inflate(R.menu.settings_menu, menu)
        }
        if (activity != null) {
            FrontendUtils.tintMenuItems(activity, menu)
        }
    }

    /**
     * Refresh issues a forced settings refresh (true) and logs a tab-refreshed event; without an
     * account interface it does nothing but still reports the item as handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection.
        return when (item.itemId) {
            R.id.settings_refresh -> {
                if (mAccountInterface != null) {
                    log.user("Selected refresh from menu")
                    mLoggedInHelper.checkEasActionCanComplete(R.string.error_toast_preamble_update)
                    mAccountInterface.refreshSettings(mMailboxId, true)
                    AnalyticsAgent.logEvent(
                        "Tab refreshed",
                        "Tab",
                        "SETTINGS"
                    )
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * The server callbacks may arrive off the main thread. Both handlers post their UI work with
     * runOnUiThread and do nothing if the fragment has no activity.
     */
    private inner class ChangeAvatarCallback : KickData.KickCallback {
        override fun onSuccess() = changeAvatarFinished(VMAccountServerError(VMAccountServerError.ErrorType.None))

        override fun onFailure(errorString: String?) = changeAvatarFailed(VMAccountServerError.fromErrorString(errorString))

        @Throws(AccountException::class)
        fun changeAvatarFailed(vmAccountServerError: VMAccountServerError) {
            activity?.runOnUiThread {
                // A null string or the NotFound type gives the failure dialog, CSSBadRequestError
                // gives the unsupported-format dialog, and every other error only gets a toast.
                val error: String? = vmAccountServerError.toString()
                /*
                 * If we receive a NotFound error, the service is not available on
                 * the server, so display a dialog explaining this.  (If we
                 * receive another type of error, just show a generic toast
                 * message.)
                 */
                if (error == null || error == VMAccountServerError.ErrorType.NotFound.toString()) {
                    showAvatarFailedDialog(R.string.avatar_could_not_be_changed)
                } else if (error == VMAccountServerError.ErrorType.CSSBadRequestError.toString()) {
                    showAvatarFailedDialog(R.string.cant_change_avatar_unsupported_format)
                } else {
                    Toast.makeText(mParent, R.string.avatar_could_not_be_changed, Toast.LENGTH_LONG).show()
                }
            }
        }

        fun changeAvatarFinished(vmAccountServerError: VMAccountServerError) {
            activity?.runOnUiThread {
                // Only a None error type produces the success toast; any other value passed here
                // shows nothing.
                if (vmAccountServerError.errorType == VMAccountServerError.ErrorType.None) {
                    Toast.makeText(mParent, R.string.avatar_changed, Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }

    override fun onDeleteAccount() {
        // Redraws the rows when an account is deleted, without reloading the mailbox data.
        setupViews()
    }

    /**
     * The service binder must be a LocalBinderInterface, or the assertion throws. Order: take the
     * chat processor and registration interface, register the receiver, recompute password
     * availability, run the deferred refresh, reload and redraw, then start observing the calling
     * mode.
     */
    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        super.onServiceConnected(name, service)

        val lbi = (service as? LocalBinderInterface)!!
        imProcessor = lbi.getImProcessor()
        registrationInterface = lbi.getGlobalSipRegistrationInterface()

        // From here on every settings or class-of-service broadcast reloads and redraws the
        // screen.
        settingsReceiver = SettingsReceiver()
        settingsReceiver!!.register(mParent)

        checkChangePasswordViewStateChanged()

        if (getDataOnServiceConnection) {
            log.d("fetch settings data after slow service connection")
            mAccountInterface.refreshSettings(mMailboxId, false)
        }
        getValuesFromDB()
        setupUI()

        setupObservers()
    }

    override fun onServiceDisconnected(name: ComponentName) {
        unregisterSettingsReceiver()
        super.onServiceDisconnected(name)
    }

    /**
     * Each shake flips the hidden-features flag, so two shakes return to the starting state. Views
     * are redrawn only when the fragment is added and an account interface exists.
     */
    private fun createShakeListener() {
        //Used for changing whether advanced settings are shown.
        shaker = ShakeListener(mParent, object : ShakeListener.OnShakeListener {
            override fun onShake() {
                log.user("Shake detected")
                if (isAdded) {
                    enableHiddenFeatures = !enableHiddenFeatures

                    if (mAccountInterface != null) {
                        log.i("Got account interface - redrawing views")
                        setupViews()
                    }

                    if (enableHiddenFeatures) {
                        AnalyticsAgent.logEvent("Setting showing overrides")
                    }
                }
            }

        })
    }

    /**
     * Opens the cropper with a fixed 1:1 aspect ratio, and only for a signed-in user with chat
     * enabled. The result arrives in onActivityResult under CropImage's request code.
     */
    @OnClick(R.id.iv_profile_settings, R.id.btn_profile_settings_edit_profile_pic)
    fun onViewClicked(view: View) {
        if (!Constants.getBoolean(mParent, "signed out", false) &&
                IMHelper.isIMEnabled(mParent)) {
            CropImage.activity()
                    .setAspectRatio(1, 1)
                    .setFixAspectRatio(true)
                    .start(activity!!.baseContext, this)
        }
    }

    /**
     * Safe to call repeatedly: the receiver is nulled after unregistering, so a second call does
     * nothing.
     */
    private fun unregisterSettingsReceiver() {
        if (settingsReceiver != null) {
            log.d("get rid of settings receiver")
            settingsReceiver!!.unregister(mParent)
            settingsReceiver = null
        }
    }

    /**
     * An empty number shows the not-set label; anything else is formatted for display.
     */
    private fun formatMobileNumberForDisplay(number: String): String {
        return if (number.isEmpty()) {
            getString(R.string.settings_field_not_set)
        } else {
            formatter.formatNumberToDisplay(number)
        }
    }

    /**
     * Null and empty both give the not-set label; any other address is returned unchanged.
     */
    private fun formatEmailAddressForDisplay(email: String?): String? {
        return if (email == null || email.isEmpty()) {
            getString(R.string.settings_field_not_set)
        } else {
            email
        }
    }

    private fun setupDevSettingsView() {
        devOverridesView.visibility = if (enableHiddenFeatures) View.VISIBLE else View.GONE
    }

    /**
     * Returns true only when the change request was sent, which requires the fragment to be added
     * and the EAS check to pass.
     */
    override fun onChangePassword(oldPassword: String,
                                  newPassword: String,
                                  callback: KickData.KickCallback): Boolean {
        var allowNavigateToNextScreen = false
        if (isAdded && mLoggedInHelper.checkEasActionCanComplete(R.string.error_toast_preamble_update)) {
            mAccountInterface.changePassword(mMailboxId, oldPassword, newPassword, callback)
            allowNavigateToNextScreen = true
        }
        return allowNavigateToNextScreen
    }

    /**
     * The first three steps cannot throw. An AccountException from any later step stops the
     * remaining steps, header visibility included, and is handled by the exception.
     */
    private fun setupViews() {
        log.d("setupViews")
        setupUserPhoneNumberView()
        setupUserNameView()
        setupPasswordView()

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

            // setupRhinoClient hides all section headers itself, so setupHeaderVisibility is run
            // only on the other path.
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
        // Always hidden; the number is still kept in the number field.
        phoneNumber.visibility = View.GONE
    }

    private fun setupUserNameView() {
        contactName.visibility = View.GONE
    }

    /**
     * The row appears only when five days or fewer remain: six days hides it, five shows it. Its
     * enabled look follows changePasswordViewAvailable.
     */
    private fun setupPasswordView() {
        val daysLeft = passwordExpirationHelper!!.passwordDaysLeft
        changePasswordView.visibility = if (daysLeft <= 5) View.VISIBLE else View.GONE
        changePasswordView.setEnabledness(true, changePasswordViewAvailable)
    }

    @Throws(AccountException::class)
    private fun setupContactsToDisplayView() {
        val allowed = mAccountInterface.isContactsTabAllowed(mMailboxId)
        contactsToDisplayView.visibility = if (allowed) View.VISIBLE else View.GONE
    }

    /**
     * Shown only on devices with telephony and when push-to-cell is allowed for the mailbox; an
     * empty stored number shows the not-set label.
     */
    @Throws(AccountException::class)
    private fun setupMobileNumberEntryView() {
        val mobileNumber = Constants.getString(mParent,
                "mobilenumber",
                "")
        log.v("Set up mobile number entry with value $mobileNumber")
        val showPushToCell = NativeTelephonyUtils.supportsTelephony(mParent) &&
                mAccountInterface.isPushToCellAllowed(mMailboxId)
        if (showPushToCell) {
            mobileNumberView.value = formatMobileNumberForDisplay(mobileNumber)
            mobileNumberView.visibility = View.VISIBLE
        } else {
            mobileNumberView.visibility = View.GONE
        }
    }

    /**
     * Shown when branding enables either password reset or email login.
     */
    private fun setupSecurityEmailView() {
        log.v("Set up security email entry with value $securityEmail")

        if (brandingUtils.isPasswordResetEnabled || brandingUtils.isEmailLoginAllowed) {
            securityEmailView.value = formatEmailAddressForDisplay(securityEmail)
            securityEmailView.visibility = View.VISIBLE
        } else {
            securityEmailView.visibility = View.GONE
        }
    }

    /**
     * The checked state is still kept in sync with both stored flags while the row is hidden.
     */
    private fun setupAllCallPrivacyEnabledView() {

        // The all call privacy setting is not shown on the settings page
        allCallPrivacyEnabledView.visibility = View.GONE

        allCallPrivacyEnabledView.isChecked =
                Constants.getBoolean(mParent, "com.cysadex.cp.Gamma.OirEnabled", false) && Constants.getBoolean(mParent, "com.cysadex.cp.Gamma.TirEnabled", false)
    }

    /**
     * Requires VoIP to be allowed and the stored primary-phone data to permit the user to set it.
     * SipStore.getInstance must not return null here.
     */
    private fun setupPrimaryPhoneView() {
        val ppsData = SipStore.getInstance(mParent)!!.ppsData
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

    /**
     * With voicemail allowed, the messages ringtone row looks disabled while notifications are set
     * to Never. Without voicemail, all three message rows are hidden.
     */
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

            notifyWhenView.value = notifyWhen!!.getString(mParent)
            messagesRingtoneView.value = getRingtoneName(messageRingtone)
            messagesRingtoneView.setEnabledness(true, notifyWhen !== NotifyWhen.Never)
        } else {
            log.d("Messages not allowed, hide all messages settings")
            transcriptionsView.visibility = View.GONE
            notifyWhenView.visibility = View.GONE
            messagesRingtoneView.visibility = View.GONE
        }
    }

    /**
     * Called from the calling mode observer only when the advanced calling row is hidden. It needs
     * both the branding flag and the mailbox permission.
     */
    private fun setupMeetingsView() {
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

    private fun setupTutorialsView() {
        val showTutorials = TutorialActivity.displayTutorials(
            mParent, mAccountInterface, mMailboxId)

        tutorialsView.visibility = if (showTutorials) View.VISIBLE else View.GONE
    }

    /**
     * Analytics defaults to on. The row is hidden unless external analytics is available, but its
     * checked state is set either way.
     */
    private fun setupAnalyticsView() {
        val analyticsEnabled = Constants.getBoolean(mParent, "com.cysadex.cp.Gamma.AnalyticsEnabled", true)
        analyticsView.visibility = if (AnalyticsAgent.isExternalAnalyticsAvailable()) View.VISIBLE else View.GONE
        analyticsView.value = getString(R.string.settings_analytics_value)
        analyticsView.isChecked = analyticsEnabled
    }

    /**
     * All three audio rows share one visibility. Their checkbox states are loaded only when VoIP
     * is allowed and branding shows the options.
     */
    private fun setupAudioProcessingViews() {
        val visibility: Int
        if (isVoipAllowed && brandingUtils.showAudioProcessingOptions()) {
            audioProcessingHardwareView.value = getString(R.string.settings_audio_processing_hardware_value)
            audioProcessingSoftwareView.value = getString(R.string.settings_audio_processing_software_value)
            audioProcessingClearView.value = getString(R.string.settings_audio_processing_clear_value)
            setAudioProcessingCheckboxes()
            visibility = View.VISIBLE
        } else {
            visibility = View.GONE
        }
        audioProcessingHardwareView.visibility = visibility
        audioProcessingSoftwareView.visibility = visibility
        audioProcessingClearView.visibility = visibility
    }

    /**
     * Both rows use the same title template, filled with the brand name or the service provider
     * name. The carrier row is shown only when a CDAP EULA is required.
     */
    private fun setupTermsViews() {
        val carrierName = brandingUtils.serviceProviderName
        val shortAppName = getString(R.string.BRAND_NAME)
        appTermsView.setName(getString(R.string.settings_terms_title, shortAppName))
        appTermsView.visibility = View.VISIBLE
        // Carrier terms are only shown when a CDAP EULA is required
        val cdapEulaRequired = brandingUtils.isCdapEulaRequired
        carrierTermsView.setName(getString(R.string.settings_terms_title, carrierName))
        carrierTermsView.visibility = if (cdapEulaRequired) View.VISIBLE else View.GONE
    }

    /**
     * When showIMAddress is true, only the value and italic style change and visibility is left as
     * it was. Otherwise the address row is hidden for a signed-out user and shown for a signed-in
     * one. Without chat, the chat rows and the avatar image are hidden and the placeholder is
     * shown.
     */
    private fun setupChatViews() {
        if (IMHelper.isIMEnabled(mParent)) {
            imRingtoneView.value = getRingtoneName(imRingtone)
            val imSystem = IMSystemHolder.getIMSystem(mParent)
            if (imSystem!!.showIMAddress()) {
                var imAddress = Constants.getString(mParent, "im_address")
                val noAddress = imAddress.isNullOrEmpty()
                if (noAddress) {
                    imAddress = getString(R.string.settings_im_no_chat_account)
                }
                imAddressView.setItalic(noAddress)
                imAddressView.value = imAddress
            } else if (Constants.getBoolean(mParent, "signed out", false)) {
                imAddressView.visibility = View.GONE
            } else {
                imAddressView.visibility = View.VISIBLE
            }
        } else {
            imAddressView.visibility = View.GONE
            imRingtoneView.visibility = View.GONE
            avatarImageView.visibility = View.GONE
            avatarChangePhotoIcon.visibility = View.GONE
            avatarPlaceholder.visibility = View.VISIBLE
        }
    }

    /**
     * The help row needs a non-empty help URL. The helpdesk row also needs calling to be allowed
     * for the mailbox.
     */
    @Throws(AccountException::class)
    private fun setupHelpViews() {
        //Help
        helpView.visibility = if (!brandingUtils.helpUrl.isNullOrEmpty()) {
            View.VISIBLE
        } else {
            View.GONE
        }
        //Call helpdesk
        val isVisible = !brandingUtils.helpdeskNumber.isNullOrEmpty() &&
                mAccountInterface.isCallingAllowed(mMailboxId)
        callHelpdeskView.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Each header is switched to VISIBLE when at least one row in its section is visible; this
     * method never hides a header.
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
        if (devOverridesView.visibility == View.VISIBLE) {
            provisioningOverridesSettingsHeader.visibility = View.VISIBLE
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

    /**
     * Hides every header directly inside settingsList, hides most rows, then shows the
     * calls-over-Wi-Fi cell and the about, terms, analytics and feedback rows with their headers.
     */
    private fun setupRhinoClient() {

        // Hide various headers  & divider
        for (index in 0 until settingsList.childCount) {
            val child = settingsList.getChildAt(index)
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
        callManagerWrapper.visibility = View.GONE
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

    override fun onNotifyWhenSelected(notifyWhen: NotifyWhen) {
        // Dialog result handler: saves the chosen value through setNotifyWhen.
        setNotifyWhen(notifyWhen)
    }

    // Reloads the settings and rebuilds the UI when the settings or the class of service change.
    inner class SettingsReceiver : AccessionMultiLocalBroadcastReceiver() {

        override val intentFilter: IntentFilter
            get() {
                val filter = IntentFilter("com.cysadex.cp.Gamma.SETTINGS_CHANGED")
                filter.addAction("com.cysadex.cp.Gamma.COS_CHANGED")
                return filter
            }

        override fun onReceive(context: Context, intent: Intent) {
            log.d("settings broadcast received")
            if (activity != null) {
                getValuesFromDB()
                setupUI()
            }
        }
    }

    /**
     * The three ringtone request codes are distinct so onActivityResult can tell the pickers
     * apart.
     */
    companion object {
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
        /**
         * Shared by the fragment and its inner classes.
         */
        internal val log = Logger(SettingsFragment::class.java)
    }
}
