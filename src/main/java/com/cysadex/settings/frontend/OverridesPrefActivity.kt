package com.cysadex.settings.frontend

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.preference.Preference
import android.preference.PreferenceActivity
import android.preference.PreferenceCategory
import android.preference.PreferenceGroup
import android.preference.PreferenceManager
import android.view.MenuItem

import com.cysadex.cp.Gamma.R
import com.cysadex.engine.AccessionService
import com.cysadex.engine.AccountManagementInterface
import com.cysadex.engine.LocalBinderInterface
import com.cysadex.log.Logger
import com.cysadex.vm.exceptions.AccountException

import java.util.ArrayList

abstract class OverridesPrefActivity : PreferenceActivity(), Preference.OnPreferenceChangeListener, ServiceConnection {

    private val prefsToRemove = ArrayList<PreferenceCategory>()

    private var accountInterface: AccountManagementInterface? = null
    private var mailboxId: Long? = null

    protected var resource: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Trigger setting this in the correct subclass
        setResource()

        bindService(Intent(this, AccessionService::class.java), this, Context.BIND_AUTO_CREATE)
    }

    public override fun onDestroy() {
        unbindService(this)
        super.onDestroy()
    }

    /**
     * Method that should be called to register a preference with any of the tracking on the app
     */
    private fun trackChanges(preference: Preference) {

        // Groups without a key get no listener but are still walked, so their keyed children are
        // tracked.
        if (preference.hasKey()) {
            preference.onPreferenceChangeListener = this
        }

        try {
            // The non-null assertions hold only because this walk runs from onServiceConnected,
            // after both fields are assigned.
            if (preference is SoftphoneAwarePreferenceCategory && !accountInterface!!.isVoipAllowed
                    (mailboxId!!)) {
                prefsToRemove.add((preference as? PreferenceCategory)!!)
            }

        } catch (ai: AccountException) {
            // isVoipAllowed throws if the mailboxId isn't valid.
            // We don't expect that to happen, but even if it does then
            // we don't want to break the activity (eg with a crash).
            // The category is then simply kept.
        }

        if (preference is PreferenceGroup) {
            val group = preference

            val count = group.preferenceCount

            for (i in 0 until count) {

                val p = group.getPreference(i)
                log.d("item $i $p")

                trackChanges(p)
            }
        }
    }

    /**
     * Method which subclasses which override the fully extended settings activity to support
     * the standard activity with all settings should override to show their different view
     */
    abstract fun hideUnsupportedSettings(accountInterface: AccountManagementInterface,
                                         mailboxId: Long)

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        log.user("Preference change for key ${preference.key}")

        // Wake the service to refresh the PPS config if VoIP is allowed.
        try {
            // Every accepted change to any tracked preference sends a fresh config request while
            // VoIP is allowed.
            if (accountInterface!!.isVoipAllowed(mailboxId!!)) {
                val intent = Intent(this,
                        AccessionService::class.java).setAction("com.cysadex.cp.Gamma.call.action.GET_PPS_CONFIG")
                startService(intent)
            }
        }

        catch (ai: AccountException) {
            // The mailboxId isn't valid.
            // We don't expect that to happen, but even if it does then
            // we don't want to break the activity (eg with a crash).
            log.w("Invalid mailboxId ${mailboxId}")
        }

        // Returning true always lets the new value be stored, even when the VoIP check throws.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                log.user("Home selected")
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        accountInterface = (service as? LocalBinderInterface)!!.accountInterface
        mailboxId = accountInterface!!.currentMailbox.getAsLong("_id")
        // The preference XML is loaded here rather than in onCreate because trackChanges reads
        // accountInterface and mailboxId, which are only set once the service is connected. The
        // resource must already have been set by setResource.
        addPreferencesFromResource(resource)
        val preferences = preferenceScreen
        trackChanges(preferences)

        // The prefs we object to having in this activity need removing now that it has
        // been set up.
        // Adjustments to the preference heirarchy can only be done once the content has
        // been added from the xml.
        for (pref in prefsToRemove) {
            preferences.removePreference(pref)
        }

        hideUnsupportedSettings(accountInterface!!, mailboxId!!)
    }

    override fun onServiceDisconnected(name: ComponentName) {

    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    abstract fun setResource()

    companion object {

        private val log = Logger(OverridesPrefActivity::class.java)

        // Set default values so that we can offer the user the chance to change them
        // from the default values
        fun setDefaults(context: Context) {
            // Passing true re-reads the XML defaults even if they were applied before. Values
            // already stored are not overwritten.
            PreferenceManager.setDefaultValues(context, R.xml.dev_overrides_prefs, true)
        }
    }
}
