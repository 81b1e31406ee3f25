/*
 * Extends the overrides preference screen with developer-only handling: it adds a toolbar, reacts
 * to particular preference keys as they change, and keeps the CoS refresh period preference's
 * summary and enabled state in line with the CoS overrides switch. Changes to the
 * upgrade-debug-logs preference are only flagged when they happen and are passed to Logger in
 * onPause. The refresh period display is rebuilt both on relevant preference changes and when the
 * service connects. Video and VoIP preferences are removed per mailbox when the account does not
 * allow them.
 */
package com.cysadex.settings.frontend

import android.content.ComponentName
import android.os.Bundle
import android.os.IBinder
import android.preference.Preference
import android.preference.PreferenceCategory
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Toolbar
import com.cysadex.cp.Gamma.R
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.log.Logger
import com.cysadex.settings.MINIMUM_COS_REFRESH_PERIOD_SECONDS
import com.cysadex.settings.Overrides
import com.cysadex.vm.exceptions.AccountException

/**
 * The development overrides allow you to override certain pre-defined values
 * from Overrides. The preferences shown come from dev_overrides_prefs.xml.
 */
class DevOverridesPrefActivity : OverridesPrefActivity() {

    companion object {
        private val log = Logger(DevOverridesPrefActivity::class.java)
    }

    /**
     * Set by onPreferenceChange and cleared in onPause, so Logger is only updated when this
     * preference changed since the last pause.
     */
    private var upgradeDebugLogsChanged: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupToolbar()
        log.i("Accessed dev settings activity")
        title = "Dev Settings"
    }

    /**
     * Branches only add side effects; whether the new value is accepted is still decided by the
     * superclass call at the end. Android calls this before the new value is stored, so each CoS
     * branch takes the changed setting from newValue and the other setting from the stored
     * preferences.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        when (preference.key) {
            Overrides.UPGRADE_DEBUG_LOGS.prefKey -> {
                log.user("Changed upgrade debug logs to $newValue")
                upgradeDebugLogsChanged = true
            }

            // The exception leaves this callback, so super.onPreferenceChange is never reached for
            // this key.
            Overrides.DELIBERATE_CRASH.prefKey -> {
                throw RuntimeException("This is a deliberate crash for testing")
            }

            Overrides.COS_OVERRIDES_ENABLED.prefKey -> {
                log.user("Changed CoS overrides enabled to $newValue")
                displayRefreshOverrideValues(
                        newValue as? Boolean ?: false,
                        Overrides.COS_REFRESH_PERIOD_SECONDS.getIntPrefValue(this))
            }

            Overrides.COS_REFRESH_PERIOD_SECONDS.prefKey -> {
                log.user("Changed CoS refresh period to $newValue seconds")
                // Anything that is not a non-empty all-digit string falls back to 0. For example,
                // "90" gives 90, while "" or "-5" gives 0. The display then raises 0 to
                // MINIMUM_COS_REFRESH_PERIOD_SECONDS.
                val periodSecondsStr = newValue as? String
                val periodSecondsInt= if (periodSecondsStr != null &&
                        periodSecondsStr.isNotEmpty() && TextUtils.isDigitsOnly(periodSecondsStr)) {
                    periodSecondsStr.toInt()
                } else {
                    0
                }
                displayRefreshOverrideValues(
                        Overrides.COS_OVERRIDES_ENABLED.isEnabled(this),
                        periodSecondsInt)
            }
        }
        return super.onPreferenceChange(preference, newValue)
    }

    override fun setResource() {
        resource = R.xml.dev_overrides_prefs
    }

    /**
     * Sets the refresh period preference's starting state from the stored values after the base
     * class has handled the connection.
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        super.onServiceConnected(name, service)
        displayRefreshOverrideValues(
                Overrides.COS_OVERRIDES_ENABLED.isEnabled(this),
                Overrides.COS_REFRESH_PERIOD_SECONDS.getIntPrefValue(this))
    }

    override fun onPause() {
        // Reads the stored value rather than the one passed to onPreferenceChange, so it reflects
        // the last saved state.
        if (upgradeDebugLogsChanged) {
            log.d("Inform logger that value of whether to upgrade debug logs has changed")
            val prefVal = Overrides.UPGRADE_DEBUG_LOGS.isEnabled(this)
            Logger.setUpgradeDebugLogsFromPrefs(prefVal)
            upgradeDebugLogsChanged = false
        }
        super.onPause()
    }

    /**
     * An AccountException from either check skips any removals not yet made. For example, if the
     * video check throws, the VoIP check never runs. Categories or preferences that are not found
     * are skipped through the safe calls.
     */
    override fun hideUnsupportedSettings(accountInterface: AccountManagementInterface, mailboxId: Long) {
        try {
            if (!accountInterface.isVideoCallAllowed(mailboxId)) {
                val serviceProviderCategory: PreferenceCategory? =
                        findPreference("prov server category") as? PreferenceCategory
                serviceProviderCategory?.removePreference(
                        serviceProviderCategory.findPreference("video"))

                val additionalSoftphoneCategory: PreferenceCategory? =
                        findPreference("additional softphone category") as? PreferenceCategory
                additionalSoftphoneCategory?.removePreference(
                        additionalSoftphoneCategory.findPreference("hidden video settings"))
            }

            if (!accountInterface.isVoipAllowed(mailboxId)) {
                val additionalDevCategory: PreferenceCategory? =
                        findPreference("additional dev category") as? PreferenceCategory
                additionalDevCategory?.removePreference(
                        additionalDevCategory.findPreference("mute on answer"))
            }
        } catch (ae: AccountException) {
            log.w("Invalid mailboxId", mailboxId)
        }
    }

    /**
     * Inflates the dev settings toolbar and pads the list view
     */
    private fun setupToolbar() {
        layoutInflater.inflate(R.layout.developer_settings_toolbar, findViewById<View>(android.R.id.content) as ViewGroup)
        val topToolbar = findViewById<Toolbar>(R.id.developer_settings_toolbar)
        topToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        topToolbar.setNavigationOnClickListener { onBackPressed() }
        setActionBar(topToolbar)

        // Add some padding around the ListView.
        val dpAsPxLeft =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        2F,
                        resources.displayMetrics).toInt()

        val dpAsPxBottom =
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        2F,
                        resources.displayMetrics).toInt()

        val dpAsPxTop =
                resources.getDimension(R.dimen.activity_vertical_margin).toInt()

        listView.setPadding(dpAsPxLeft, dpAsPxTop, dpAsPxLeft, dpAsPxBottom)
    }

    /**
     * If either the category or the preference is not found, nothing changes. With overrides on,
     * the summary shows the larger of the value and the minimum, so 0 displays as
     * MINIMUM_COS_REFRESH_PERIOD_SECONDS. With overrides off, the preference shows a fixed 86400
     * and is disabled and greyed.
     */
    private fun displayRefreshOverrideValues(overrideEnabled: Boolean, overrideValue: Int) {
        val cosRefreshCategory: PreferenceCategory? =
                findPreference("cos refresh category") as? PreferenceCategory
        val cosRefreshPeriodPref =
                cosRefreshCategory?.findPreference("cos refresh period seconds")

        if (cosRefreshPeriodPref != null) {
            if (overrideEnabled) {
                cosRefreshPeriodPref.summary = Math.max(overrideValue, MINIMUM_COS_REFRESH_PERIOD_SECONDS).toString()
                cosRefreshPeriodPref.isEnabled = true
                cosRefreshPeriodPref.shouldDisableView = false
            } else {
                // Greyed out display of a fixed CoS refresh period
                val refreshPeriodSeconds = 86400
                cosRefreshPeriodPref.summary = refreshPeriodSeconds.toString()
                cosRefreshPeriodPref.isEnabled = false
                cosRefreshPeriodPref.shouldDisableView = true
            }
        }
    }
}
