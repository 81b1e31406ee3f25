package com.cysadex.settings.frontend

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import butterknife.BindView
import butterknife.OnClick
import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.call.AudioProcessingUtils
import com.cysadex.callmanager.frontend.BCMFragment
import com.cysadex.callmanager.frontend.ECMFragment
import com.cysadex.callmanager.frontend.ICMFragment
import com.cysadex.callmanager.frontend.XCMFragment
import com.cysadex.common.BrandingUtils
import com.cysadex.common.CommonPreferences
import com.cysadex.common.Constants
import com.cysadex.common.compat.DeviceCompatibility
import com.cysadex.common.frontend.FrontendUtils
import com.cysadex.common.frontend.LoggedInFragment
import com.cysadex.cp.Gamma.R
import com.cysadex.engine.CommPortalVersion
import com.cysadex.engine.EngineCallback
import com.cysadex.engine.KickData
import com.cysadex.engine.notifications.PasswordIntent
import com.cysadex.engine.notifications.SecurityEmailIntent
import com.cysadex.im.IMProcessor
import com.cysadex.log.Logger
import com.cysadex.network.Network
import com.cysadex.settings.NotifyWhen
import com.cysadex.util.AvatarUtils
import com.cysadex.util.EasHelper
import com.cysadex.util.FileUtils
import com.cysadex.vm.engine.VMAccountServerError
import com.cysadex.vm.exceptions.AccountException
import com.theartofdev.edmodo.cropper.CropImage
import java.io.File
import java.io.FileNotFoundException
import java.net.MalformedURLException
import org.jivesoftware.smack.XMPPException

/**
 * Settings screen. Handles the settings dialogs, audio processing checkboxes, ringtones,
 * notify-when and avatar changes.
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

    /**
     * Written to the mailbox row as incoming_primary_phone.
     */
    private var primaryPhone: Boolean = false
    private var messageRingtone: String? = null
    private var meetingsRingtone: String? = null

    private lateinit var notifyWhenView: SettingsView
    private lateinit var mobileNumberView: SettingsView
    private lateinit var securityEmailView: SettingsView
    private lateinit var audioProcessingHardwareView: CheckboxSettingsView
    private lateinit var audioProcessingSoftwareView: CheckboxSettingsView

    // Is the Change Password view available?
    private var changePasswordViewAvailable = false

    // Security email.
    private var securityEmail: String? = null
    private var allowEmailLogin = false
    /**
     * Passed to the security email dialog together with allowEmailLogin.
     */
    private var allowEmailLoginExists = false

    // IM settings.
    private var imUseRingtone = false
    private var imRingtone: String? = null

    private var notifyWhen: NotifyWhen? = null
    private var transcriptionsEnabled: Boolean = false

    // IM processor, used to set the user's avatar.
    private var imProcessor: IMProcessor? = null

    private lateinit var easHelper: EasHelper

    @BindView(R.id.tv_profile_settings_contact_phone_number)
    lateinit var phoneNumber: TextView

    private var loggedInWithEmail: Boolean = false

    // MobileNumberDialog.Listener
    override fun onNumberEntered(number: String) {
        updateMobileNumber(number)
    }

    // ChangeSecurityEmailDialog.Listener
    override fun onChangeSecurityEmail(
        newSecurityEmail: String,
        newAllowEmailLogin: Boolean,
        callback: KickData.KickCallback
    ): Boolean {

        // Returns true only when the change was handed to the account interface. It returns false
        // when the fragment is detached or an EAS action cannot complete now.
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

        if (isAdded) {
            this.securityEmail = securityEmail
            this.allowEmailLogin = allowEmailLogin

            val formattedSecurityEmail = formatEmailAddressForDisplay(securityEmail)
            securityEmailView.setValue(formattedSecurityEmail)
            // When the user logged in with their email, the header shows the security email
            // instead of a phone number.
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
                SecurityEmailIntent.get().clear(activity, mMailboxId)
            }
        }
    }

    @OnClick(R.id.ll_settings_call_manager)
    fun onCallManagerClicked() {
        try {
            // The first allowed variant wins, in the order BCM, ECM, ICM. If none is allowed, the
            // click does nothing.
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
        // securityEmail must already be set, or the non-null assertion throws.
        val changeSecurityEmailDialog = ChangeSecurityEmailDialog.newInstance(
            securityEmail!!,
            allowEmailLogin,
            allowEmailLoginExists
        )
        changeSecurityEmailDialog.setListener(this)
        changeSecurityEmailDialog.show(fragmentManager, "ChangeSecurityEmailDialog")
    }

    private fun showChangePasswordDialog() {
        val fragmentManager = fragmentManager
        // An existing dialog under this tag is reused, so a second tap or a recreated fragment
        // does not stack two dialogs. The listener is only set on a newly created one.
        val fragment = fragmentManager!!.findFragmentByTag("ChangePassword")
        var changePasswordDialog: ChangePasswordDialog? = fragment as? ChangePasswordDialog
        if (changePasswordDialog == null) {
            val resetPinNedeedForPasswordChange = Constants.getBoolean(
                mParent,
                "com.cysadex.cp.Gamma.SyncPINAndPassword",
                false
            )
            changePasswordDialog =
                ChangePasswordDialog.newInstance(resetPinNedeedForPasswordChange)
            changePasswordDialog.setListener(this)
        }

        // A reused dialog may already be showing; showing it again would add it twice.
        if (!changePasswordDialog.isAdded) {
            changePasswordDialog.show(fragmentManager, "ChangePassword")
        }
    }

    private fun setAudioProcessingCheckboxes(): Boolean {
        val deviceSettings = AudioProcessingUtils.getDeviceSettings(mParent)
        val hardwareSupported = deviceSettings.useHardware()
        val softwareSupported = deviceSettings.useSoftware()

        // Keep track of if the user has changed the checkbox settings - if so we need to inform
        // them of the features used by their selections.
        var userHasChangedHardwareCheckbox = false
        var userHasChangedSoftwareCheckbox = false

        // Either checkbox differing from the device settings counts as a change; both are then
        // reset to those settings.
        if (hardwareSupported != audioProcessingHardwareView.isChecked) {
            userHasChangedHardwareCheckbox = true
        }

        if (softwareSupported != audioProcessingSoftwareView.isChecked) {
            userHasChangedSoftwareCheckbox = true
        }

        audioProcessingHardwareView.setChecked(hardwareSupported)
        audioProcessingSoftwareView.setChecked(softwareSupported)

        return userHasChangedHardwareCheckbox || userHasChangedSoftwareCheckbox
    }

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

    private fun clearAudioProcessingSettings() {
        // Clear stored preferences for this device.
        Constants.remove(mParent, "com.cysadex.cp.Gamma.AudioProcessingHardwareEnabled")
        Constants.remove(mParent, "com.cysadex.cp.Gamma.AudioProcessingSoftwareEnabled")

        // Update the checkboxes to reflect the new default values.
        val changedToFeatures = setAudioProcessingCheckboxes()

        // The success message is shown only when clearing the stored values actually changed a
        // checkbox.
        val notificationTextId: Int = if (changedToFeatures) {
            R.string.settings_audio_processing_clear_toast_success
        } else {
            R.string.settings_audio_processing_clear_toast_fail
        }

        Toast.makeText(activity, getString(notificationTextId), Toast.LENGTH_LONG)
            .show()

    }

    private fun updateMobileNumber(mobileNumber: String?) {
        if (isAdded) {
            mobileNumberView.setValue(formatMobileNumberForDisplay(mobileNumber))
        }
    }

    private fun setNotifyWhen(newNotifyWhen: NotifyWhen) {
        if (isAdded) {
            log.d("setNotifyWhen $newNotifyWhen")
            notifyWhen = newNotifyWhen
            val values = ContentValues(1)
            val value = newNotifyWhen.value
            values.put("notify_when", value)
            mAccountInterface.updateMailbox(mMailboxId, values)

            // The view value is set after setupUI so that it ends up showing the new choice.
            setupUI()

            AnalyticsAgent.logEvent(
                "Setting changed",
                "Setting changed",
                "Notify me when",
                "When",
                value
            )

            notifyWhenView.setValue(newNotifyWhen.getString(mParent))
        }
    }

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

    private fun setMessageRingtone() {
        log.d("setMessageRingtone")
        val values = ContentValues(1)
        values.put("notify_sound", messageRingtone)
        mAccountInterface.updateMailbox(mMailboxId, values)

        setupUI()
    }

    /**
     * value must not be null; a null value throws before anything is stored.
     */
    private fun setRingtone(which: String, value: String?) {
        CommonPreferences.putString(mParent, which, value!!)

        setupUI()
    }

    private fun setIncomingValues() {
        log.d("setIncomingValues")
        val values = ContentValues(1)
        // The mailbox column stores this flag as 1 or 0.
        values.put("incoming_primary_phone", if (primaryPhone) 1 else 0)
        mAccountInterface.updateMailbox(mMailboxId, values)
    }

    private fun getRingtoneName(ringtone: String?): String {
        if (ringtone != null) {
            val ringtoneRef = RingtoneManager.getRingtone(mParent, Uri.parse(ringtone))
            if (ringtoneRef != null) {
                return ringtoneRef.getTitle(mParent)
            }
        }
        // A null or unresolvable ringtone URI is shown with the silent label.
        return getString(R.string.settings_ringtone_silent)
    }

    private fun checkChangePasswordViewStateChanged() {
        // The change password view needs both a network connection and no outstanding bad password
        // event.
        changePasswordViewAvailable = isConnected && isLoggedIn
    }

    private val isConnected: Boolean
        get() = if (DeviceCompatibility.isEmulator) {
            // The emulator is always treated as connected.
            true
        } else Network.getInstance(mParent).isConnected

    private val isLoggedIn: Boolean
        get() {
            val passwordIntent = PasswordIntent.get()
            // Any triggered bad password event for this mailbox counts as not logged in.
            val badPasswordEvent = passwordIntent.triggered(mParent, mMailboxId)
            return badPasswordEvent == null
        }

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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        var picked: String? = null
        var field: String? = null
        // Only 33 and 35 get a field label; every other request code leaves field null in the
        // analytics events below.
        when (requestCode) {
            33 -> field = "Messages ringtone"
            35 -> field = "IM ringtone"
        }

        // Result of the avatar crop activity.
        if (requestCode == 203) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                // This default is only replaced in the XMPPException branch; the other failures
                // always show the generic message.
                var error = R.string.avatar_could_not_be_changed
                try {
                    val cropImageUri = result.uri
                    val file = FileUtils.createFileFromUri(activity, cropImageUri)

                    val compressedFile = FileUtils.compressImage(file)
                    if (compressedFile != null && imProcessor != null) {
                        // The account server gets the cropped file and the IM server gets the
                        // compressed copy. The account request goes first, so an XMPP failure on
                        // the next line does not undo it.
                        changeAvatar(file)
                        imProcessor!!.changeAvatar(compressedFile)
                        // The avatar path is stored only when neither avatar call threw.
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
                    // XMPP 405 means the avatar service is disabled and 503 means it is
                    // unavailable; any other code gets the generic message.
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
            // For the crop request (203) and for a picker result this reads the picked-ringtone
            // extra too; with no such extra, picked stays null and no branch below matches. A
            // successful result must carry data, or the non-null assertion throws.
            val uri = data!!.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            picked = uri?.toString()
            when (requestCode) {
                33 -> {
                    messageRingtone = picked
                    log.user("Message Ringtone picked URI: $picked")
                    setMessageRingtone()
                }
                // This ringtone is kept in local preferences, while the messages ringtone (33) is
                // written to the mailbox row.
                36 -> {
                    meetingsRingtone = picked
                    log.user("Meetings Ringtone picked URI: $picked")
                    setRingtone("call ringtone", picked)
                }
                35 -> {
                    imRingtone = picked
                    log.user("IM Ringtone picked URI: $picked")
                    setRingtone("im ringtone", picked)
                    // A silent choice comes back as a null URI, so this flag records whether the
                    // IM ringtone is used at all.
                    imUseRingtone = picked != null
                    CommonPreferences.putBoolean(mParent, "im use ringtone", imUseRingtone)
                }
            }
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

    private fun changeAvatar(avatarFile: File) {
        // Avatars can only be changed if the EAS version is later than 9.1.10.06
        val validEasVersion = CommPortalVersion("9.1.10.06")
        // The avatar is only sent to the account server when the EAS version is strictly greater
        // than this one. Otherwise it is just logged, and the caller still updates the IM avatar.
        if (easHelper.isEasVersionGreaterThan(validEasVersion)) {
            val base64Avatar = AvatarUtils.fileToBase64(avatarFile)
            mAccountInterface.changeAvatar(mMailboxId, base64Avatar, ChangeAvatarCallback())
        } else {
            log.i("EAS version must be at least ", "9.1.10.06", " to change avatar.")
        }
    }

    private fun showAvatarFailedDialog(@StringRes msg: Int) {
        val alertDialogBuilder = AlertDialog.Builder(activity)
        alertDialogBuilder.setMessage(msg).setPositiveButton(R.string.global_OK, null).show()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // VoWiFi-only clients get no settings menu inflated, but whatever menu is present is still
        // tinted.
        if (!BrandingUtils.isVoWiFiOnlyClient()) {
            log.d("Creating menu bar")
            menu.clear()
            inflater.inflate(R.menu.settings_menu, menu)
        }
        if (activity != null) {
            FrontendUtils.tintMenuItems(activity, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection.
        return when (item.itemId) {
            R.id.settings_refresh -> {
                if (mAccountInterface != null) {
                    log.user("Selected refresh from menu")
                    // The result of this check does not gate the refresh; refreshSettings runs
                    // either way.
                    mLoggedInHelper.checkEasActionCanComplete(R.string.error_toast_preamble_update)
                    mAccountInterface.refreshSettings(mMailboxId, true)
                    AnalyticsAgent.logEvent(
                        "Tab refreshed",
                        "Tab",
                        "SETTINGS"
                    )
                }
                // Refresh is reported as handled even when there is no account interface.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private inner class ChangeAvatarCallback : EngineCallback.ChangeAvatar {
        @Throws(AccountException::class)
        override fun changeAvatarFailed(vmAccountServerError: VMAccountServerError) {
            // If the fragment has no activity by the time the engine calls back, no message is
            // shown.
            activity?.runOnUiThread {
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

        override fun changeAvatarFinished(vmAccountServerError: VMAccountServerError) {
            activity?.runOnUiThread {
                // Only a result with no error type gets the success toast; any other result shows
                // nothing.
                if (vmAccountServerError.errorType == VMAccountServerError.ErrorType.None) {
                    Toast.makeText(mParent, R.string.avatar_changed, Toast.LENGTH_LONG)
                        .show()
                }
            }
        }
    }
}
