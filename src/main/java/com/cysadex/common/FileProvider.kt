package com.cysadex.common

import android.content.Context
import android.net.Uri

import java.io.File

import kotlin.jvm.JvmStatic

/**
 * Helper class to make sure the right content provider is used by the call to get a uri for a file
 * relative to this module.
 */
object FileProvider {

    @JvmStatic
    fun getUriForFile(context: Context, file: File): Uri {
        // The authority must match the provider declared for it, and the file must lie under one
        // of that provider's configured paths.
        return androidx.core.content.FileProvider.getUriForFile(
            context,
            "com.cysadex.cp.Gamma.fp",
            file
        )
    }
}
