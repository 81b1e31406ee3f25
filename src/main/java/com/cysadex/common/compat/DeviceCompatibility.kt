package com.cysadex.common.compat

import android.media.AudioManager
import android.os.Build

import com.cysadex.log.Logger

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * <p>
 * Class containing helper functions to handle differences in Android devices, either for workarounds, or to
 * disable a particular feature.
 * </p>
 *
 * <p>
 * If these checks become numerous, consider integrating with some sort of device database.
 * </p>
 */
object DeviceCompatibility {

    private val log = Logger(DeviceCompatibility::class.java)

    /**
     * <p>Return true for emulator devices</p>
     *
     * <p>
     * If the emulator needs to have some workarounds specific to it, additional devices can be added here for clarity
     * and the use of this field can be replaced with something more specific.
     * </p>
     */
    @JvmField
    val isEmulator: Boolean = when {
        // Evaluated once, when the object is first loaded. Prefix matching accepts any PRODUCT or
        // MODEL starting with either string, and "google_sdk" needs its own check because it does
        // not start with "sdk".
        Build.PRODUCT.startsWith("sdk") -> true
        Build.PRODUCT.startsWith("google_sdk") -> true
        Build.MODEL.startsWith("sdk") -> true
        Build.MODEL.startsWith("google_sdk") -> true
        else -> false
    }
    /**
     * <p>Sets the audio mode to the input value, with a workaround for some device models,
     * which are always set to MODE_NORMAL</p>
     *
     * @param audioManager the audio manager to set the audio mode on
     * @param mode         the mode to set
     */
    @JvmStatic
    fun setAudioMode(audioManager: AudioManager, mode: Int) {
        // Listed models always get MODE_NORMAL, whatever mode was requested. Matching ignores
        // case, so "droidx" counts as "DROIDX".
        if ("Milestone X".equals(Build.MODEL, ignoreCase = true) ||
            "DROIDX".equals(Build.MODEL, ignoreCase = true) || "MB860".equals(Build.MODEL, ignoreCase = true) ||
            "MB865".equals(Build.MODEL, ignoreCase = true) ||
            "olympus".equals(Build.MODEL, ignoreCase = true)
        ) {
            log.i("Set audio routing to MODE_NORMAL on device: ${Build.MODEL}")
            audioManager.mode = AudioManager.MODE_NORMAL
        } else {
            log.d("Set audio routing to $mode")
            audioManager.mode = mode
        }
    }

    /**
     * Return true if Bluetooth is supported.
     */
    @JvmStatic
    fun isBluetoothSupported(): Boolean {
        var isBluetoothSupported = true
        // The first five models match the list in setAudioMode; "DROID RAZR" is only excluded
        // here. Every other model reports true.
        if ("Milestone X".equals(Build.MODEL, ignoreCase = true) ||
            "DROIDX".equals(Build.MODEL, ignoreCase = true) ||
            "MB860".equals(Build.MODEL, ignoreCase = true) ||
            "MB865".equals(Build.MODEL, ignoreCase = true) ||
            "olympus".equals(Build.MODEL, ignoreCase = true) ||
            "DROID RAZR".equals(Build.MODEL, ignoreCase = true)
        ) {
            log.i("Disable bluetooth on device: ${Build.MODEL}")
            isBluetoothSupported = false
        }

        return isBluetoothSupported
    }

    /**
     * Return true if video calling is supported.
     */
    @JvmStatic
    fun isVideoSupported(): Boolean {
        var isVideoSupported = true
        // Only this one model, compared ignoring case, reports video as unsupported.
        if ("SM-P900".equals(Build.MODEL, ignoreCase = true)) {
            log.i("Video not supported on device: ${Build.MODEL}")
            isVideoSupported = false
        }
        return isVideoSupported
    }

    /**
     * Whether the proximity sensor (if any) is currently 'engaged'.
     *
     * @param value    the reported 'distance to object' value from the proximity sensor
     * @param maxRange the maximum value that the proximity sensor reports
     * @return whether to interpret this as the proximity sensor being engaged (hand over sensor)
     */
    @SuppressWarnings("PMD.CyclomaticComplexity", "PMD.NPathComplexity")
    @JvmStatic
    fun isSensorEngaged(value: Float, maxRange: Float): Boolean {
        val isEngaged: Boolean
        if ("Milestone X".equals(Build.MODEL, ignoreCase = true) ||
            "DROIDX".equals(Build.MODEL, ignoreCase = true)
        ) {
            log.i("Device is ${Build.MODEL} : use proximity workaround")
            // On these models a fixed threshold of 100 replaces maxRange. For example, value 50
            // counts as engaged even when maxRange is 5.
            isEngaged = (value < 100)
        } else {
            // Engaged only when strictly below maxRange. With maxRange 5.0, a value of 0.0 is
            // engaged and 5.0 is not.
            isEngaged = (value < maxRange) // Standard interpretation
        }
        return isEngaged
    }

    /**
     * Whether the proximity sensor needs to acquire a 'proximity wake lock.'
     */
    @SuppressWarnings("PMD.BooleanExpressionComplexity")
    @JvmStatic
    fun needCustomProximityLock(): Boolean {
        var customProximityLock = false
        // Only this model, compared ignoring case, needs the custom lock; every other model
        // returns false.
        if ("HTC One X+".equals(Build.MODEL, ignoreCase = true)
        ) {
            customProximityLock = true
            log.i("Need custom proximity lock for device: ${Build.MODEL}")
        }
        return customProximityLock
    }
}
