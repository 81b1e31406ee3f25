package com.cysadex.settings.frontend

import android.content.Context
import android.content.Intent
import android.widget.Toast

import com.cysadex.call.RegistrationStateListener
import com.cysadex.call.SipRegistrationInterface
import com.cysadex.common.BrandingUtils
import com.cysadex.common.Constants
import com.cysadex.common.ToastDisplayer
import com.cysadex.cp.Gamma.R
import com.cysadex.engine.AccessionService
import com.cysadex.log.Logger
import com.cysadex.pjsip.PJSUA

import kotlin.jvm.JvmStatic

/**
 * The VoWiFiHelper class provides functionality to enable and disable
 * VoWiFi, as well as providing a way to show the user a toast when a
 * call is in progress
 */
class VoWiFiHelper(
    private val context: Context,
    private val registrationInterface: SipRegistrationInterface
) {
    private val toaster = ToastDisplayer(context)
    private var latestRegistrationState: RegistrationStateListener.RegistrationState? = null

    private val registrationListener = object : RegistrationStateListener {
        override fun onStateChange(state: RegistrationStateListener.RegistrationState) {
            synchronized(lock) {
                log.i("onStateChange, state: $state")
                latestRegistrationState = state
            }
        }
    }

    /**
     * The listener stays registered until destroy() is called.
     */
    init {
        registrationInterface.registerRegListener(registrationListener)
    }

    /**
     * Turn VoWiFi on or off, and store the preference.
     * VoWiFi cannot be turned off while a call is in progress
     *
     * @param enabled Boolean which turns VoWiFi on or off
     * @return Boolean indicating if the VoWiFi state was changed
     */
    fun setVoWiFiEnabled(enabled: Boolean): Boolean {
        // Only turning VoWiFi off is refused during an active call. Nothing is stored in that
        // case. Turning it on goes ahead regardless.
        if (!enabled && maybeShowInCallToast()) {
            return false
        }
        synchronized(lock) {
            log.i("setVoWiFiEnabled, enabled: $enabled")
            Constants.putBoolean(
                context,
                "com.cysadex.cp.Gamma.VoWiFi",
                enabled
            )
            // Must follow the write, because sendIntent reads the preference back to decide which
            // action to send.
            sendIntent()
            return true
        }
    }

    private fun maybeShowInCallToast(): Boolean {
        val isInCall = PJSUA.isActiveCall()
        if (isInCall) {
            log.i("User is in call")
            toaster.showToast(R.string.vowifi_in_call_toast, Toast.LENGTH_LONG)
        }
        return isInCall
    }

    /**
     * Should be called when the context for this object is destroyed
     */
    fun destroy() {
        log.d("destroy")
        registrationInterface.unregisterRegListener(registrationListener)
    }

    private fun sendIntent() {
        val shouldBeRegistered = isVoWiFiEnabled(context)
        log.i("sendIntent, user wants to register: $shouldBeRegistered latest registration state: $latestRegistrationState")
        // A register or unregister intent goes out only when the latest reported state differs
        // from the wanted one. A null state, meaning no callback has arrived yet, always sends.
        val shouldSendIntent = (shouldBeRegistered
                && RegistrationStateListener.RegistrationState.ACTIVE != latestRegistrationState
                || !shouldBeRegistered
                && RegistrationStateListener.RegistrationState.INACTIVE != latestRegistrationState)
        if (shouldSendIntent) {
            val serviceIntent = Intent(context, AccessionService::class.java)
            serviceIntent.action = if (shouldBeRegistered)
                "com.cysadex.cp.Gamma.call.action.REGISTER"
            else
                "com.cysadex.cp.Gamma.call.action.UNREGISTER"
            context.startService(serviceIntent)
        }
    }

    companion object {
        @JvmStatic
        private val log = Logger(VoWiFiHelper::class.java)

        /**
         * The lock lives in the companion object, so it is shared by every instance. State updates
         * and preference writes are serialized across all helpers.
         */
        private val lock = Any()

        @JvmStatic
        fun isVoWiFiEnabled(context: Context): Boolean {
            // When the branding hides the switch, VoWiFi always counts as enabled. Otherwise the
            // stored preference is used, and it defaults to true when unset.
            return !BrandingUtils.showVoWiFiSwitch()
                    || Constants.getBoolean(
                context,
                "com.cysadex.cp.Gamma.VoWiFi",
                true
            )
        }

        @JvmStatic
        fun clearUserPreferences(context: Context) {
            // With the key removed, isVoWiFiEnabled falls back to its default of true.
            Constants.remove(
                context, "com.cysadex.cp.Gamma.VoWiFi"
            )
        }
    }
}
