package com.cysadex.max.overlay.toggler

import com.cysadex.max.telephony.PhoneState

/**
 * The object that [CallStateOverlayToggler] listens to. It holds the call details [OverlayFactory]
 * uses to create overlays.
 */
data class OverlayTogglerState(val devicePhoneState: PhoneState = PhoneState.IDLE,
                               val numConnectedCalls: Int = 0,
                               val phoneNumber: String? = null,
                               val upliftingMeeting: Boolean = false)
