package com.cysadex.common

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.util.DisplayMetrics
import org.koin.core.KoinComponent
import org.koin.core.get
import kotlin.math.min

object OrientationUtils : KoinComponent {
    /** Attempts to force portrait on a per-application basis, but with an additional constraint
     * that it will only do this if the device is not big enough to display things on the screen
     * when rotated (i.e. for phones, but not tablets).
     *
     * @return true if the orientation has been changed, false otherwise (i.e. the orientation has
     * not been forced)
     */
    @JvmStatic
    fun maybeForcePortrait(activity: Activity): Boolean {
        val metrics = DisplayMetrics()
        val manager = activity.windowManager
        manager.defaultDisplay.getMetrics(metrics)
        val smallestUnscaledPxsDim = min(metrics.widthPixels, metrics.heightPixels)
        // The smallest side is converted to dp. For example, 1080 px at density 3.0 is 360 dp,
        // which is below 550, so portrait is forced. 1600 px at density 2.0 is 800 dp, so the
        // device may rotate.
        val autoRotate = (smallestUnscaledPxsDim / metrics.density) >= 550
        if (!autoRotate) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            val config = activity.resources
            // This returns true only when the current configuration is not yet portrait, which
            // tells the caller a rotation to portrait is pending.
            return (config.configuration.orientation != Configuration.ORIENTATION_PORTRAIT)
        }

        return false
    }

    /** Set up the orientation that the app should be in at the start (depending on the branding) */
    @JvmStatic
    fun resetToDefault(activity: Activity) {
        // BrandingUtils is resolved from Koin on each call.
        val defaultOrientation = get<BrandingUtils>().defaultOrientation
        // The orientation is assigned only when it differs from the current request, which avoids
        // a redundant change.
        if (defaultOrientation != activity.requestedOrientation) {
            activity.requestedOrientation = defaultOrientation
        }
    }
}
