package com.cysadex.settings.frontend

import android.content.Intent
import android.os.Bundle

import com.cysadex.common.frontend.LoggedInActivity

class SettingsActivity : LoggedInActivity() {
    private var settingsFragment: SettingsFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After recreation the fragment manager restores the fragment, so a new one is added only
        // on first creation.
        if (savedInstanceState == null) {
            settingsFragment = SettingsFragment()
            settingsFragment!!.arguments = intent.extras
            val transaction = supportFragmentManager.beginTransaction()
            // Allows the commit even if state has already been saved, instead of throwing.
            transaction.replace(android.R.id.content, settingsFragment!!).commitAllowingStateLoss()
        } else {
            settingsFragment = supportFragmentManager.findFragmentById(android.R.id.content) as? SettingsFragment
        }
    }

    override fun onBackPressed() {
        // Pop the normal settings screens first
        if (!supportFragmentManager.popBackStackImmediate()) {
            super.onBackPressed()
        }
    }

    /* If the change password activity is chosen from the notification, we want to make sure we
     * actually show the dialog. Check for that intent action here, and show the dialog if found
     * rather than showing the main settings page. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        settingsFragment?.checkShowChangePasswordDialog(intent)
    }
}
