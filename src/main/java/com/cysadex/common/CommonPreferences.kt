package com.cysadex.common

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.provider.Settings

import com.cysadex.call.RingToneInstaller

import kotlin.jvm.JvmStatic

object CommonPreferences {

    const val PREF_CALL_RINGTONE = "call ringtone"
    const val PREF_IM_RINGTONE   = "im ringtone"
    const val PREF_IM_USE_RINGTONE = "im use ringtone"

    /**
     * Get the string associated with the key from shared preferences. If there is no value
     * defined, return the default value.
     */
    @JvmStatic
    fun getString(context: Context, key: String): String?
    {
        // Only the two ringtone keys get a default: the notification sound or the installed ring
        // tone. Any other unset key yields null.
        val defaultValue = when
        {
            Regex(key).matches(PREF_IM_RINGTONE) -> Settings.System.DEFAULT_NOTIFICATION_URI.toString()
            Regex(key).matches(PREF_CALL_RINGTONE) -> RingToneInstaller.getRingToneUri(context).toString()
            else -> null
        }
        return getPreferences(context).getString(key, defaultValue)
    }

    /**
     * Get the string associated with the key from shared preferences. If there is no value
     * defined, return the default value.
     */
    @JvmStatic
    fun getString(context: Context, key: String, defaultValue: String): String?
    {
        // Unlike the two-argument overload, the caller's default applies to every key, including
        // the ringtone keys.
        return getPreferences(context).getString(key, defaultValue)
    }

    /**
     * Set the string value associated with the given key in shared preferences.
     */
    @JvmStatic
    fun putString(context: Context, key: String, value: String)
    {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so later reads see the value.
        getPreferences(context).edit().putString(key, value).apply()
    }

    /**
     * Get the boolean associated with the key from shared preferences. If there is no value
     * defined, return the default value.
     */
    @JvmStatic
    fun getBoolean(context: Context, key: String, defaultValue: Boolean): Boolean
    {
        return getPreferences(context).getBoolean(key, defaultValue)
    }

    /**
     * Set the boolean value associated with the given key in shared preferences.
     */
    @JvmStatic
    fun putBoolean(context: Context, key: String, value: Boolean)
    {
        getPreferences(context).edit().putBoolean(key, value).apply()
    }

    /**
     * Get the string set associated with the key from shared preferences. If there is no value
     * defined, return the default value.
     */
    @JvmStatic
    fun getStringSet(context: Context, key: String, defaultValues: Set<String>): Set<String>
    {
        // The fallback also covers a stored null, so callers get a non-null set.
        return getPreferences(context).getStringSet(key, defaultValues) ?: defaultValues
    }

    /**
     * Set the string set associated with the given key in shared preferences.
     */
    @JvmStatic
    fun putStringSet(context: Context, key: String, values: Set<String>)
    {
        getPreferences(context).edit().putStringSet(key, values).apply()
    }

    /**
     * Remove a value from shared preferences.
     */
    @JvmStatic
    fun remove(context: Context, key: String)
    {
        getPreferences(context).edit().remove(key).apply()
    }

    private fun getPreferences(context: Context): SharedPreferences
    {
        // Every accessor uses the app's default preferences file, so all keys share one namespace
        // across the app.
        return PreferenceManager.getDefaultSharedPreferences(context)
    }
}
