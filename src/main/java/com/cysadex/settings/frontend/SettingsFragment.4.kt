package com.cysadex.settings.frontend

import android.app.NotificationManager
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.core.content.ContextCompat
import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.call.OutgoingType
import com.cysadex.common.Constants
import com.cysadex.common.frontend.LoggedInFragment
import com.cysadex.contacts.ContactManager
import com.cysadex.contacts.LargeBGContactManager
import com.cysadex.contacts.frontend.ContactsSettingsActivity
import com.cysadex.cp.Gamma.R
import com.cysadex.global.frontend.PrimaryUIManager
import com.cysadex.global.frontend.TabEnum
import com.cysadex.im.IMDBUtils
import com.cysadex.im.IMFileTransferHelper
import com.cysadex.log.Logger
import com.cysadex.settings.NotifyWhen
import com.cysadex.tutorial.frontend.TutorialActivity
import org.koin.android.ext.android.get

class SettingsFragment : LoggedInFragment(), MobileNumberDialog.Listener,
    ChangePasswordDialog.Listener, ChangeSecurityEmailDialog.Listener, IMAccountDialog.Listener,
    NotifyWhenDialog.Listener {

    private lateinit var aboutView: SettingsView
    private lateinit var allCallPrivacyEnabledView: CheckboxSettingsView
    private lateinit var appTermsView: SettingsView
    private lateinit var callHelpdeskView: SettingsView
    private lateinit var callingModeView: SettingsView
    private lateinit var carrierTermsView: SettingsView
    private lateinit var changePasswordView: SettingsView
    private lateinit var contactsToDisplayView: SettingsView
    private lateinit var devOverridesView: SettingsView
    private lateinit var helpView: SettingsView
    private lateinit var imAddressView: SettingsView
    private lateinit var meetingRingtoneView: SettingsView
    private lateinit var messagesRingtoneView: SettingsView
    private lateinit var mobileNumberView: SettingsView
    private lateinit var notifyWhenView: SettingsView
    private lateinit var securityEmailView: SettingsView
    private lateinit var sendReportView: SettingsView
    private lateinit var tutorialsView: SettingsView
    private lateinit var transcriptionsView: CheckboxSettingsView

    private lateinit var imRingtoneView: SettingsView
    private lateinit var incomingPrimaryPhoneView: CheckboxSettingsView

    private lateinit var audioProcessingSoftwareView: CheckboxSettingsView
    private lateinit var audioProcessingHardwareView: CheckboxSettingsView
    private lateinit var audioProcessingClearView: SettingsView

    private lateinit var analyticsView: CheckboxSettingsView

    private var imRingtone: String? = null
    private var meetingsRingtone: String? = null
    private var messageRingtone: String? = null
    private var notifyWhen: NotifyWhen? = null
    var securityEmail: String? = null
    private var transcriptionsAllowed: Boolean = false
    private var transcriptionsEnabled: Boolean = false

    private var isVoipAllowed: Boolean = false
    private var isCTDAllowed: Boolean = false
    private var isNativeVoiceAllowed: Boolean = false

    private fun addClickListeners() {
        // The mailbox id is captured when the listeners are attached. The tutorials intent uses
        // this copy, while the other handlers read mMailboxId at click time.
        val mailboxId = mMailboxId

        log.i("addClickListeners")
        callingModeView.setOnClickListener {
            log.user("Clicked on Calling Mode")

            // The full Calling Mode screen opens if VoIP or native voice is allowed. Otherwise
            // only the advanced options are reachable.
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
            pickRingtone(meetingsRingtone, 36, RingtoneManager.TYPE_RINGTONE,
                    Settings.System.DEFAULT_RINGTONE_URI, false)
        }

        notifyWhenView.setOnClickListener {
            log.user("Clicked on notify me when view")
            // The meeting option is offered only when transcriptions are both allowed and enabled,
            // the same rule applied when transcriptions are toggled.
            val showMeeting = transcriptionsAllowed && transcriptionsEnabled
            // notifyWhen must be set before the user can click, or this throws.
            val dialog = NotifyWhenDialog.newInstance(showMeeting, notifyWhen!!)
            dialog.setListener(this)
            dialog.show(fragmentManager, "NotifyWhenDialog")
        }

        changePasswordView.setOnClickListener {
            log.user("Change password clicked")
            showChangePasswordDialog()
        }

        allCallPrivacyEnabledView.setOnClickListener {
            val newState = allCallPrivacyEnabledView.isChecked
            log.user("Toggled Privacy to ${if (newState) "on" else "off"}")
            // One checkbox drives both stored flags, so they always hold the same value.
            Constants.putBoolean(mParent, "com.cysadex.cp.Gamma.OirEnabled", newState)
            Constants.putBoolean(mParent, "com.cysadex.cp.Gamma.TirEnabled", newState)
        }

        messagesRingtoneView.setOnClickListener {
            log.user("Clicked on message ringtone view")
            pickRingtone(messageRingtone, 33, RingtoneManager.TYPE_NOTIFICATION,
                    Settings.System.DEFAULT_NOTIFICATION_URI, true)
        }

        imRingtoneView.setOnClickListener {
            log.user("Clicked on IM ringtone view")
            pickRingtone(imRingtone, 35, RingtoneManager.TYPE_NOTIFICATION,
                    Settings.System.DEFAULT_NOTIFICATION_URI, true)
        }

        // A second long click dumps the IM database and file transfer directory
        imRingtoneView.setOnLongClickListener(object : View.OnLongClickListener {
            // The count belongs to this listener instance and resets after every dump, so the
            // databases are dumped on every second long click.
            private var numberOfLongClicks = 0
            override fun onLongClick(v: View): Boolean {
                numberOfLongClicks++
                if (numberOfLongClicks == 2) {
                    log.user("Long clicked to dump IM database")
                    IMDBUtils.dumpDatabase(activity)
                    IMFileTransferHelper.dumpFileTransferDirectory(activity)
                    numberOfLongClicks = 0
                }
                // Returning true consumes the long click, so no ordinary click follows it.
                return true
            }
        })

        mobileNumberView.setOnClickListener {
            log.user("Clicked on mobile number view")
            val dialog = MobileNumberDialog()
            dialog.setListener(this)
            dialog.show(fragmentManager, "MobileNumberDialog")
        }

        securityEmailView.setOnClickListener {
            // securityEmail must be non-null here, or building the log line throws.
            log.user("Clicked on security email view - " + "populating with current address: " + securityEmail!!)
            showChangeSecurityEmailDialog()
        }

        tutorialsView.setOnClickListener {
            log.user("Clicked on tutorials")
            val intent = Intent(mParent, TutorialActivity::class.java)
                    .putExtra("com.cysadex.cp.Gamma.MailboxId", mailboxId)
                    .putExtra("com.cysadex.cp.Gamma.IsAppInitialization", false)
            startActivity(intent)
        }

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

        callHelpdeskView.setOnClickListener {
            val helpdeskNumber = brandingUtils.helpdeskNumber
            // A null or empty helpdesk number makes the click do nothing, and nothing is logged.
            if (!helpdeskNumber.isNullOrEmpty()) {
                log.user("Calling helpdesk number $helpdeskNumber")
                // With more than one outgoing type available, ASK lets the user choose how to
                // place the call. Otherwise the default route is used.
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

        incomingPrimaryPhoneView.setOnClickListener {
            val newValue = incomingPrimaryPhoneView.isChecked
            log.user("Changed the state of primary (via checkbox) to: $newValue")
            // The primary phone is stored before the incoming values are refreshed, so the refresh
            // sees the new setting.
            setPrimaryPhone(newValue)
            setIncomingValues()
            AnalyticsAgent.logEvent("Setting changed",
                    "Setting changed",
                    "Incoming primary phone",
                    "Primary phone",
                    newValue)
        }
        
        transcriptionsView.setOnClickListener { 
            // The check runs before any state changes, so a refused update leaves
            // transcriptionsEnabled and Notify-when untouched.
            val checkCompleted = mLoggedInHelper.checkEasActionCanComplete(R.string.error_toast_preamble_update)
            if (checkCompleted) {
                transcriptionsEnabled = transcriptionsView.isChecked
                log.user("Changed transcriptions (via checkbox) to $transcriptionsEnabled")
                setTranscriptions()
                // The Notify-when choice is recomputed with the new transcription state, because
                // the meeting option only exists while transcriptions are both allowed and
                // enabled. This needs notifyWhen to be loaded already.
                setNotifyWhen(NotifyWhen.notifyWhenForIndex(notifyWhen!!.value, transcriptionsAllowed && transcriptionsEnabled))
            } else {
                log.w("User tried to change transcriptions but could not")
                // The checkbox has already toggled itself by the time this runs, so flipping it
                // back restores the state shown before the click.
                transcriptionsView.setChecked(!transcriptionsView.isChecked)
            }
        }

        imAddressView.setOnClickListener {
            log.user("IM address clicked")
            val imAddress = Constants.getString(mParent, "im_address", "")
            // With no IM address stored, the Chat tab is opened and the hosting activity is
            // closed, so the fragment must still be attached.
            if (imAddress.isEmpty()) {
                PrimaryUIManager.showTab(activity, TabEnum.CHAT, mMailboxId, 0)
                activity!!.finish()
            } else {
                val dialog = IMAccountDialog.newInstance(imAddress, mMailboxId)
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
            // The count lives in this listener object for as long as it is attached. It runs 1 to
            // 4 and resets only after the fourth long click, so the Android dump fires on the 2nd
            // click of each cycle and the Accession dump on the 4th.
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

        analyticsView.setOnClickListener {
            val newState = analyticsView.isChecked
            log.user("Analytics ${if (newState) "enabled" else "disabled"}")
            // Order matters: the "disabled" event is logged while the stored flag still reads
            // enabled, and the "enabled" event only after the flag has been stored.
            if (!newState) {
                AnalyticsAgent.logEvent("Setting changed",
                        "Setting changed",
                        "Analytics enabled",
                        "Enabled",
                        false)

                // Turning analytics off also cancels the notification posted under id 401.
                ContextCompat.getSystemService(mParent, NotificationManager::class.java)!!
                        .cancel(401)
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

        // Both audio processing toggles go through the same update, which reads the state of both
        // checkboxes.
        audioProcessingSoftwareView.setOnClickListener {
            log.i("Toggled software audio processing")
            updateAudioProcessingSettings()
        }

        audioProcessingHardwareView.setOnClickListener {
            log.i("Toggled hardware audio processing")
            updateAudioProcessingSettings()
        }

        audioProcessingClearView.setOnClickListener {
            log.user("Reset audio processing settings to defaults")
            clearAudioProcessingSettings()
        }
    }

    companion object {
        val log = Logger(SettingsFragment::class.java)
    }
}
