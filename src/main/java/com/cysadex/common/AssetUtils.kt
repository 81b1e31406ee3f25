package com.cysadex.common

import android.content.Context

import com.cysadex.log.Logger

import java.io.IOException
import java.util.Locale

import kotlin.jvm.JvmStatic

object AssetUtils {
    private val log = Logger(AssetUtils::class.java)

    /**
     * Generate a file URL for the given HTML file name, considering the platform locale to
     * generate different locales' paths
     * @param context Context used to obtain the asset manager
     * @param fileName Name of the HTML asset file
     * @return URL of the HTML asset file
     */
    @JvmStatic
    fun getFileUrl(context: Context, fileName: String): String {
        // For en_US and "help" the search is html-en_US/help.html, then html-en/help.html, then
        // html/help.html.
        val locale = Locale.getDefault().toString() // Locale identifier and language. e.g.: en_US
        var assetsPath = "html-$locale/$fileName.html"
        //Trying with locale identifier
        log.d("Trying path: $assetsPath")
        if (!doesFilePathExist(context, assetsPath)) {
            assetsPath = "html-" + Locale.getDefault().language + "/" + fileName + ".html"
            //Trying with just the language
            log.d("Trying path: $assetsPath")
            if (!doesFilePathExist(context, assetsPath)) {
                // The default folder is not checked, so the returned URL may point to no asset.
                assetsPath = "html/$fileName.html"
                //Using the default assets "html" folder
                log.d("Path not found, set to default: $assetsPath")
            }
        }
        return "file:///android_asset/$assetsPath"
    }

    private fun doesFilePathExist(context: Context, assetsPath: String): Boolean {
        try {
            // Opening the asset is the existence test; any IOException counts as absent.
            val inputStream = context.assets.open(assetsPath)
            inputStream.close()
            return true
        } catch (e: IOException) {
        }
        return false
    }
}
