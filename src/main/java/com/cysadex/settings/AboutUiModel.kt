/*
 * Carries the version text, version code, asset file URLs and optional status URL for display.
 */
package com.cysadex.settings

data class AboutUiModel(val versionString: String,
                        val versionCode: Int,
                        val aboutFilePath: String,
                        val licenseFilePath: String,
                        val serviceStatusUrl: String?)
