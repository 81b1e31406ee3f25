package com.cysadex.common

import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager
import androidx.core.content.ContextCompat
import com.cysadex.common.compat.Compat
import com.cysadex.log.Logger
import org.koin.core.KoinComponent
import org.koin.core.inject

class InteractivityUtils(val context: Context) : KoinComponent {
    private val logger = Logger(InteractivityUtils::class.java)

    private val powerManager = ContextCompat.getSystemService(context, PowerManager::class.java)
    private val keyguardManager = ContextCompat.getSystemService(context, KeyguardManager::class.java)

    val foregroundTracker: ForegroundTracker by inject()

    /** Returns whether the user's display is locked or turned off */
    fun isDisplayLockedOrOff(): Boolean {
        // Either a locked keyguard or a non-interactive screen counts. The !! throws if either
        // system service could not be obtained.
        return keyguardManager!!.isKeyguardLocked || !powerManager!!.isInteractive
    }

    /** Returns whether the app can steal focus (cannot on Android 10+) */
    fun okToStealForeground(): Boolean {
        // Android 10 (Q) and later restrict starting activities from the background, so only
        // earlier versions report true.
        val okToStealForeground = !Compat.isAtLeastQ()
        logger.i("Can steal foreground: $okToStealForeground")
        return okToStealForeground
    }

    /** Returns whether the app can display a full screen intent without requiring user interaction */
    fun okToDisplayFullScreenNotification(): Boolean {
        /*
         * This method encapsulates the logic around when it is ok to
         * show a full screen notification.
         * The basic rule is either the application has to be in the foreground
         * (e.g. so that the notification appears immediately along with the foreground
         * application) or we can steal the foreground.
         */
        val isInForeground: Boolean = foregroundTracker.isForeground()
        val canStealForeground: Boolean = okToStealForeground()

        // Before Q this is always true, whatever the foreground state. From Q onwards it depends
        // only on isInForeground.
        val result: Boolean = (isInForeground || canStealForeground)

        logger.i("okToDisplayFullScreenNotification: $result based on isInForeground: $isInForeground and can steal foreground: $canStealForeground")

        return result
    }
}
