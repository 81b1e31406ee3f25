/*
 * Builds the About screen's model by combining the installed package's version code with branding
 * values and asset file URLs.
 */
package com.cysadex.settings

import android.content.pm.PackageManager
import com.cysadex.common.AccessionViewModel
import com.cysadex.common.AssetUtils
import com.cysadex.common.BrandingUtils
import com.cysadex.global.App
import org.koin.core.KoinComponent

/**
 * Provides data to populate the About screen.
 */
class AboutViewModel : AccessionViewModel(), KoinComponent {
    fun getUiModel(): AboutUiModel {
        val context = App.context
        // Stays 0 when the package lookup fails, so the model is still built.
        var versionCode = 0

        // Get the version code directly from the Android version info.
        try {
            versionCode = context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        }
        catch (nnfe: PackageManager.NameNotFoundException) {
            nnfe.printStackTrace()
        }
        // Branding values come from the Koin container; the displayed version is the version
        // followed by the extra text.
        val brandingUtils = getKoin().get<BrandingUtils>()
        return AboutUiModel(
                brandingUtils.version + brandingUtils.extraVersionText,
                versionCode,
                AssetUtils.getFileUrl(context, "about"),
                AssetUtils.getFileUrl(context, "license"),
                brandingUtils.statusUrl
        )
    }
}
