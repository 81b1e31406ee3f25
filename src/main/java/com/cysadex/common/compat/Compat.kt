package com.cysadex.common.compat

import android.content.Context
import android.os.Build
import android.widget.TextView

import androidx.core.os.BuildCompat

import kotlin.jvm.JvmStatic

/**
 * Compat class containing useful helper functions to avoid checking the Android version
 * that the app is currently running on.
 */
object Compat {
    /**
     * @return true if the application is running on a platform before Marshmallow,
     *  false otherwise
     */
    @JvmStatic
    fun preMarshmallow(): Boolean {
        // SDK level 23 is Marshmallow, so any lower level counts as pre-Marshmallow.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
    }

    /**
     * @return true if the code being executed is running at an Android version 29 (Q) or higher
     *  false otherwise
     */
    @JvmStatic
    fun isAtLeastQ(): Boolean {
        // Either check returning true is enough; an SDK_INT above 28 means level 29 or later.
        return BuildCompat.isAtLeastQ() || Build.VERSION.SDK_INT > Build.VERSION_CODES.P
    }

    /**
     * Call setTextAppearance in a backwards-compatible way.
     */
    @Suppress("DEPRECATION")
    @JvmStatic
    fun setTextAppearance(context: Context, view: TextView, resId: Int) {
        // The single-argument overload only exists from API 23, so older platforms need the
        // overload that takes a Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setTextAppearance(resId)
        } else {
            view.setTextAppearance(context, resId)
        }
    }
}
