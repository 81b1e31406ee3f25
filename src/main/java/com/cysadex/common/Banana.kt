package com.cysadex.common

import android.app.ActivityManager
import android.content.Context

import kotlin.jvm.JvmStatic

/**
 * Prevent "monkey"s from doing too much.
 *
 * A feature is blocked iff the user is a monkey AND shared prefs does not have Banana-X = true.
 */
object Banana {

    @JvmStatic
    fun blocked(context: Context, permission: Peel): Boolean {
        // Only the monkey test tool makes isUserAMonkey true. The override key is built from the
        // enum name, e.g. "Banana-CALLS", so renaming a constant changes its key.
        return ActivityManager.isUserAMonkey() && !CommonPreferences.getBoolean(context, "Banana-" + permission.name, false)
    }

    enum class Peel {
        LOGOUT,
        DELETE,
        CALLS,
        SPEAKERPHONE,
        TONES
    }
}
