package com.cysadex.max.overlay.ui

import com.cysadex.log.Logger

/**
 * One logger for this file, created once at file level.
 */
private val inCallOverlayLog = Logger(InCallOverlay::class.java)
