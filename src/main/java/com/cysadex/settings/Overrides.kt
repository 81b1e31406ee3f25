/*
 * Maps each override flag to a CommonPreferences key. Boolean reads default to false, and numeric
 * values are stored as strings and parsed on each read.
 */
package com.cysadex.settings

import android.content.Context

import com.cysadex.common.CommonPreferences

/**
 * Collection of flags for overrides, each backed by a preference key.
 */
enum class Overrides(val prefKey: String) {
    COS_OVERRIDES_ENABLED("cos overrides enabled"),
    COS_REFRESH_PERIOD_SECONDS("cos refresh period seconds"),
    PROV_OVERRIDES_ENABLED("provisioning overrides enabled"),
    THREEG_CALLS("3g calls"),
    VIDEO("video"),
    G711("g711"),
    SILK_WB("silk"),
    SILK_NB("silknb"),
    PRIMARY_PHONE("primary phone"),
    VOICE_QUALITY_OVERRIDES_ENABLED("voice quality settings enabled"),
    SILK_DTX("silk_use_dtx"),
    SILK_FEC("silk_use_fec"),
    SILK_COMPLEXITY("silk complexity"),
    DUPLICATE_MEDIA_PACKETS("duplicate packets"),
    USE_8KAUDIO("8kaudio"),
    TX_LOSS("tx loss"),
    RX_LOSS("rx loss"),
    DELIBERATE_CRASH("Cause deliberate crash"),
    HIDDEN_VIDEO_SETTINGS("hidden video settings"),
    UPGRADE_DEBUG_LOGS("upgrade debug logs"),
    MUTE_ON_ANSWER("mute on answer"),
    ;

    /**
     * Fixes the default to false for keys that have never been set.
     */
    fun isEnabled(context: Context): Boolean = isEnabled(context, false)

    private fun isEnabled(context: Context, defaultValue: Boolean) =
        CommonPreferences.getBoolean(context, prefKey, defaultValue)

    /**
     * A missing key yields "0" and a null string yields 0; "600" parses to 600, and any
     * non-numeric text throws NumberFormatException.
     */
    fun getIntPrefValue(context: Context) =
        CommonPreferences.getString(context, prefKey, "0")?.toInt() ?: 0
}
