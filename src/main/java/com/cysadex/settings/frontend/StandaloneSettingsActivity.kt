/*
 * Shows SettingsFragment as the activity's only content, passing it the launching intent's extras,
 * and drops the settings menu item.
 */
package com.cysadex.settings.frontend

import android.os.Bundle
import android.view.Menu

import com.cysadex.cp.Gamma.R
import com.cysadex.global.frontend.StandaloneActivity

/**
 * Simple Activity to contain the SettingsFragment on its own
 */
class StandaloneSettingsActivity : StandaloneActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val sf = SettingsFragment()
        sf.arguments = intent.extras
        // The replace goes ahead even after state has been saved, though that saved state will not
        // include it.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, sf).commitAllowingStateLoss()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menu.removeItem(R.id.menu_settings)
        return true
    }
}
