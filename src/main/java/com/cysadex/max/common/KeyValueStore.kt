/*
 * Wraps the default SharedPreferences in a singleton with typed getters and setters, exposed as
 * static methods to Java through @JvmStatic. Each write opens its own editor and calls apply(), so
 * the in-memory value changes at once and the disk write happens in the background.
 */
package com.cysadex.max.common

import android.content.SharedPreferences
import android.preference.PreferenceManager

import com.cysadex.global.App

object KeyValueStore {
    @JvmStatic
    fun getString(key: String, defaultValue: String): String {
        // The platform getter is declared nullable, so the elvis operator falls back to
        // defaultValue to keep the result non-null.
        return preferences.getString(key, defaultValue) ?: defaultValue
    }

    @JvmStatic
    fun getNullableString(key: String, defaultValue: String?): String? {
        return preferences.getString(key, defaultValue)
    }

    @JvmStatic
    fun putString(key: String, value: String?) {
        preferences.edit().putString(key, value).apply()
    }

    @JvmStatic
    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return preferences.getBoolean(key, defaultValue)
    }

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    @JvmStatic
    fun getInt(key: String, defaultValue: Int): Int {
        return preferences.getInt(key, defaultValue)
    }

    @JvmStatic
    fun putInt(key: String, value: Int) {
        preferences.edit().putInt(key, value).apply()
    }

    @JvmStatic
    fun getLong(key: String, defaultValue: Long): Long {
        return preferences.getLong(key, defaultValue)
    }

    @JvmStatic
    fun putLong(key: String, value: Long) {
        preferences.edit().putLong(key, value).apply()
    }

    @JvmStatic
    fun remove(key: String) {
        preferences.edit().remove(key).apply()
    }

    /**
     * Fetched on every access from App.context, so that context must exist before any call.
     */
    private val preferences: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(App.context)
}
