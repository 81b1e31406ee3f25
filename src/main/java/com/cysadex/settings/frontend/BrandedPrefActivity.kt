package com.cysadex.settings.frontend

import android.os.Bundle
import android.preference.PreferenceActivity

import com.cysadex.cp.Gamma.R

/**
 * This activity displays preferences loaded from an XML file,
 * allowing the user to change the values of the preferences.
 */
class BrandedPrefActivity : PreferenceActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val manager = preferenceManager
        // Preferences are read and written in this named shared preferences file instead of the
        // default one, so other users of that name see changes.
        manager.setSharedPreferencesName("com.cysadex.cp.Gamma.VMSharedPrefs")
        addPreferencesFromResource(R.xml.branded_prefs)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }
}
