package com.cysadex.settings.frontend

import android.content.Context
import android.preference.PreferenceCategory
import android.util.AttributeSet

/**
 * A preference category that only applies to softphone (VoIP) accounts: OverridesPrefActivity
 * removes it when the account is not allowed VoIP.
 */
class SoftphoneAwarePreferenceCategory(context: Context, attrs: AttributeSet) : PreferenceCategory(context, attrs)
