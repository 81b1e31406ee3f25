/*
 * Holds a top-level constant that Java reaches through the OverridesKt class.
 */
@file:JvmName("OverridesKt")

package com.cysadex.settings

const val MINIMUM_COS_REFRESH_PERIOD_SECONDS = 600
