/*
 * Maps TelephonyManager's phone-state strings onto a three-value enum and throws a dedicated
 * exception for any other string.
 */
package com.cysadex.max.telephony

import android.telephony.TelephonyManager

enum class PhoneState {
    IDLE,
    RINGING,
    OFF_HOOK;

    /**
     * Thrown by fromString; its message includes the unmatched input.
     */
    class UnrecognizedPhoneStateException(message: String) : Exception(message)

    companion object {
      @JvmStatic
      @Throws(UnrecognizedPhoneStateException::class)
      fun fromString(state: String): PhoneState = when (state) {
          TelephonyManager.EXTRA_STATE_IDLE -> PhoneState.IDLE
          TelephonyManager.EXTRA_STATE_RINGING -> PhoneState.RINGING
          TelephonyManager.EXTRA_STATE_OFFHOOK -> PhoneState.OFF_HOOK
          else -> throw UnrecognizedPhoneStateException("AndroidTelephony phone state not recognized: $state")
      }
    }
}
