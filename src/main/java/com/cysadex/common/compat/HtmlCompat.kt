package com.cysadex.common.compat

import android.os.Build
import android.text.Html
import android.text.Spanned

import kotlin.jvm.JvmStatic

/**
 * A helper class for fixing up HTML-related deprecations.
 */
object HtmlCompat {
    /**
     * Similar to and takes the same arguments as Html.fromHtml, but works on all
     * supported API levels.
     *
     * @param source an HTML-formatted string.
     * @return a Spanned containing the HTML-formatted text.
     */
    @JvmStatic
    @Suppress("DEPRECATION", "NewApi")
    fun fromHtml(source: String): Spanned {
        // From N the one-argument overload is deprecated. FROM_HTML_MODE_LEGACY is passed so newer
        // platforms use the legacy conversion mode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY)
        } else Html.fromHtml(source)
    }
}
