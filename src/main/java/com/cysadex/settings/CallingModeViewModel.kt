/*
 * Exposes the calling-mode settings as LiveData: init loads each value from its store, which is
 * preferences, overlay state or the mailbox record. Each setter writes the store and then reads it
 * back, so the LiveData holds what was saved rather than the argument. context, account,
 * mailboxData and mailboxId come from CallingModeBaseViewModel. Enabling in-call features without
 * overlay permission raises liveAskForOverlayPermissionEvent, and checkOverlayPermissionChanged
 * reloads the overlay state later. LiveData.value assignments must run on the main thread.
 */
package com.cysadex.settings

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings

import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData

import com.cysadex.call.SipStore
import com.cysadex.common.CommonPreferences
import com.cysadex.common.Constants
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.log.Logger
import com.cysadex.max.common.AppDataRepository
import com.cysadex.max.overlay.OverlayUtils
import com.cysadex.util.SingleLiveEvent
import com.cysadex.vm.common.DBUtils

import org.koin.core.KoinComponent

class CallingModeViewModel(context: Context,
                           account: AccountManagementInterface) :
        CallingModeBaseViewModel(context, account), KoinComponent {
    val liveRingtone = MutableLiveData<String>()
    val liveUseWiFiOnly = MutableLiveData<Boolean>()
    val liveSupportsUseWiFiOnlyToggle = MutableLiveData<Boolean>()
    val liveInCallFeatures = MutableLiveData<Boolean>()
    val liveNativeVoiceSupported = MutableLiveData<Boolean>()
    val liveAskForOverlayPermissionEvent = SingleLiveEvent<Boolean>()

    companion object {
        private val log = Logger(CallingModeAdvancedOptionsViewModel::class.java)
    }

    init {
        liveRingtone.value = getRingtone()
        liveUseWiFiOnly.value = getUseWiFiOnly()
        liveInCallFeatures.value = getInCallFeatures()
        liveNativeVoiceSupported.value = getNativeVoiceSupported()
        liveSupportsUseWiFiOnlyToggle.value = getSupportsUseWiFiOnlyToggle()
        // Starts false so that no permission request is pending when the screen opens.
        liveAskForOverlayPermissionEvent.value = false
    }

    private fun getRingtone(): String? =
            CommonPreferences.getString(context, "call ringtone")

    /**
     * The stored key holds the inverse, whether cellular calls are allowed, with a default of
     * true, so Wi-Fi only starts as false.
     */
    private fun getUseWiFiOnly(): Boolean =
            !Constants.getBoolean(context, "com.cysadex.cp.Gamma.UserStored3GCalls", true)

    private fun getInCallFeatures(): Boolean = OverlayUtils.isOverlayEnabled(context)

    /**
     * Defaults to true when the mailbox data has no value for this key.
     */
    private fun getNativeVoiceSupported(): Boolean =
            DBUtils.getValBool(mailboxData, "cos_allow_native_voice", true)

    private fun getSupportsUseWiFiOnlyToggle(): Boolean {
        // The !! throws NullPointerException if SipStore.getInstance returns null.
        val sipStore = SipStore.getInstance(context)!!
        sipStore.getPPSData()

        // The Wi-Fi only toggle is never offered.
        return false
    }

    private fun hasCellData(): Boolean {
        val connMgr = ContextCompat.getSystemService(context, ConnectivityManager::class.java)!!
        return connMgr.allNetworkInfo.any { it.type == ConnectivityManager.TYPE_MOBILE }
    }


    fun setRingtone(value: String) {
        log.user("Changed ringtone")
        CommonPreferences.putString(context, "call ringtone", value)
        liveRingtone.value = getRingtone()
    }

    fun setUseWiFiOnly(useWiFiOnly: Boolean) {
        // Stores the inverse, so setUseWiFiOnly(true) writes false.
        Constants.putBoolean(context, "com.cysadex.cp.Gamma.UserStored3GCalls", !useWiFiOnly)
        liveUseWiFiOnly.value = getUseWiFiOnly()
    }

    @SuppressLint("NewApi")
    fun setInCallFeatures(enabled: Boolean) {
        // The flag below is saved either way; the event only asks the UI to request permission
        // when enabling without it.
        if (enabled && !Settings.canDrawOverlays(context)) {
            liveAskForOverlayPermissionEvent.value = true
        }

        // Delegate to global application data repository.
        val appData: AppDataRepository = getKoin().rootScope.get()
        appData.isOverlayEnabled = enabled
        // Reads back through OverlayUtils instead of reusing the enabled argument.
        liveInCallFeatures.value = getInCallFeatures()
    }

    fun setNativeVoiceEnabled(enabled: Boolean) {
        ContentValues(/* size = */ 2).also {
            it.put("native_voice_enabled", enabled)
            // The change is written through the account for this mailboxId, and the LiveData is
            // then reloaded from mailboxData.
            account.updateMailbox(mailboxId, it)
            liveNativeVoiceSupported.value = getNativeVoiceSupported()
        }
    }

    /**
     * Reloads in-call features from OverlayUtils so the LiveData picks up permission changes made
     * outside this view model.
     */
    fun checkOverlayPermissionChanged() {
        liveInCallFeatures.value = getInCallFeatures()
    }
}
