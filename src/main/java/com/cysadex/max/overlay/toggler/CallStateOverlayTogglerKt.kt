/*
 * Package-level logger used by the log calls in CallStateOverlayToggler.
 */
@file:JvmName("CallStateOverlayTogglerKt")

package com.cysadex.max.overlay.toggler

import com.cysadex.log.Logger

internal val log = Logger(CallStateOverlayToggler::class.java)
