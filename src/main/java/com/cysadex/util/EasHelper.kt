/*
 * Saves an EAS version string under one Constants key and reads it back as a CommPortalVersion for
 * minimum-version checks.
 */
package com.cysadex.util

import android.content.Context

import com.cysadex.common.Constants
import com.cysadex.engine.CommPortalVersion

class EasHelper(private val context: Context) {
    private fun getEasVersion(): CommPortalVersion {
        val easVersion = Constants.getString(context, "EXTRA_EAS_VERSION")
        return CommPortalVersion(easVersion)
    }

    fun setEasVersion(version: CommPortalVersion) {
        val easVersion = version.toString()
        Constants.putString(context, "EXTRA_EAS_VERSION", easVersion)
    }

    /**
     * Also returns true when the stored version equals the minimum, not only when it is above it.
     */
    fun isEasVersionGreaterThan(minimumVersion: CommPortalVersion): Boolean =
        getEasVersion().compareTo(minimumVersion) >= 0

    companion object {
        // Minimum EAS version supporting avatar changes
        const val MIN_EAS_AVATAR_CHANGE = "9.1.10.06"
    }
}
