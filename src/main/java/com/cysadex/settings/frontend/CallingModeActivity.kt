/*
 * Lets the user change calling options through switches and a ringtone picker once the bound
 * service has connected. onCreate only finds views and wires the two links to other screens. The
 * switch listeners and LiveData observers are set in onServiceConnected, because the view model is
 * built from accountInterface. A switch click sends its checked state to the view model. The
 * observers push the view model's values back into the views and hide rows the calling mode does
 * not allow. onResume and onActivityResult touch the view model only when accountInterface is
 * non-null.
 */
package com.cysadex.settings.frontend

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.provider.Settings
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.cysadex.common.frontend.LoggedInActivity
import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger
import com.cysadex.settings.CallingModeViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

/**
 * The calling mode screen: cellular or internet calls, Wi-Fi only, in-call features and the call
 * ringtone, with the way to the advanced options when the class of service offers them.
 */
class CallingModeActivity : LoggedInActivity() {
    /**
     * Resolved once the service has connected, because it needs the account interface.
     */
    private val viewModel: CallingModeViewModel by viewModel { parametersOf(accountInterface) }

    /**
     * These are set in onCreate and read by listeners and observers attached later in
     * onServiceConnected.
     */
    private lateinit var nativeVoiceView: SwitchSettingsView
    private lateinit var wifiOnlyView: SwitchSettingsView
    private lateinit var inCallFeaturesView: SwitchSettingsView
    private lateinit var ringtoneView: SettingsView
    private lateinit var advancedOptionsView: SettingsView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calling_mode)
        val toolbar = findViewById<Toolbar>(R.id.calling_mode_toolbar)
        toolbar.setTitle(R.string.calling_mode_title)
        toolbar.setTitleTextAppearance(this, R.style.toolbar_title)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        nativeVoiceView = findViewById(R.id.calling_mode_native_voice)
        wifiOnlyView = findViewById(R.id.calling_mode_wifi_only)
        inCallFeaturesView = findViewById(R.id.calling_mode_in_call_features)
        ringtoneView = findViewById(R.id.calling_mode_ringtone)
        advancedOptionsView = findViewById(R.id.calling_mode_advanced_options)

        findViewById<View>(R.id.calling_mode_learn_more).setOnClickListener {
            startActivity(Intent(this, LearnMoreCellularActivity::class.java))
        }
        // This listener is set in onCreate, so it works before the connection. Whether the row is
        // visible is decided by the calling-mode observer.
        advancedOptionsView.setOnClickListener {
            startActivity(Intent(this, CallingModeAdvancedOptionsActivity::class.java))
        }
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        super.onServiceConnected(name, service)
        // Reading viewModel for the first time creates it with accountInterface as its parameter,
        // so listeners that use it are attached only after the connection.
        nativeVoiceView.setOnClickListener {
            log.user("Changed native voice")
            viewModel.setNativeVoiceEnabled(nativeVoiceView.isChecked)
        }
        wifiOnlyView.setOnClickListener { viewModel.setUseWiFiOnly(wifiOnlyView.isChecked) }
        inCallFeaturesView.setOnClickListener { viewModel.setInCallFeatures(inCallFeaturesView.isChecked) }
        // The stored ringtone is passed so the picker opens with it selected. The value is null if
        // the LiveData has none yet.
        ringtoneView.setOnClickListener { pickRingtone(viewModel.liveRingtone.value) }
        setupObservers()
    }

    override fun onResume() {
        super.onResume()
        // Before the first connection accountInterface is null, and reading viewModel then would
        // build it without one.
        if (accountInterface != null) {
            // Either may have changed in another screen or in the system settings.
            viewModel.checkOutgoingTypeChanged()
            viewModel.checkOverlayPermissionChanged()
        }
    }

    private fun setupObservers() {
        // Calling mode and outgoing type arrive together, so the native-voice row and the advanced
        // row update from one emission.
        viewModel.liveCallingModeAndOutgoingType.observe(this, Observer { callingModeAndOutgoingType ->
            val callingMode = callingModeAndOutgoingType.callingMode
            // For example, a calling mode whose userCanToggleBetweenVoipAndNativeVoice is false
            // hides the native-voice switch entirely.
            nativeVoiceView.visibility =
                    if (callingMode.userCanToggleBetweenVoipAndNativeVoice) View.VISIBLE else View.GONE
            advancedOptionsView.visibility =
                    if (callingMode.supportsAdvancedOptions()) View.VISIBLE else View.GONE
            // A null outgoing type leaves the advanced row's value text as it was.
            callingModeAndOutgoingType.outgoingType?.let { advancedOptionsView.value = it.getFriendlyName(this) }
        })
        viewModel.liveNativeVoiceSupported.observe(this, Observer { nativeVoiceView.isChecked = it })
        viewModel.liveUseWiFiOnly.observe(this, Observer { wifiOnlyView.isChecked = it })
        viewModel.liveSupportsUseWiFiOnlyToggle.observe(this, Observer {
            wifiOnlyView.visibility = if (it) View.VISIBLE else View.GONE
        })
        viewModel.liveInCallFeatures.observe(this, Observer { inCallFeaturesView.isChecked = it })
        // The ringtone is a URI string. Null or empty means silent, shown with the silent label.
        // If getRingtone returns null, the row gets a null value.
        viewModel.liveRingtone.observe(this, Observer { ringtone ->
            ringtoneView.value = if (ringtone.isNullOrEmpty()) getString(R.string.settings_ringtone_silent)
                                 else RingtoneManager.getRingtone(this, Uri.parse(ringtone))?.getTitle(this)
        })
        // A true event opens the system overlay-permission screen. False does nothing.
        viewModel.liveAskForOverlayPermissionEvent.observe(this, Observer { ask ->
            if (ask) {
                // The "package:" URI makes the settings screen open for this app.
                startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")))
            }
        })
    }

    /**
     * The system picker offers a silent entry and the system default. A null or empty current
     * value, which is how silent is stored, opens it with nothing preselected.
     */
    private fun pickRingtone(current: String?) {
        startActivityForResult(
                Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.settings_ringtone_title))
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_RINGTONE_URI)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                                if (current.isNullOrEmpty()) null else Uri.parse(current)),
                RINGTONE_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker fails the RESULT_OK test and leaves the ringtone unchanged. The
        // accountInterface check keeps the view model from being built before a connection.
        if (requestCode == RINGTONE_REQUEST && resultCode == Activity.RESULT_OK && accountInterface != null) {
            // A null uri is the silent choice, stored as an empty string.
            val picked = data?.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            // For example, choosing silent yields a null URI, stored as "", while choosing a tone
            // stores its URI string.
            viewModel.setRingtone(picked?.toString() ?: "")
        }
    }

    companion object {
        /**
         * Matched in onActivityResult to recognise the ringtone picker's answer.
         */
        private const val RINGTONE_REQUEST = 37
        private val log = Logger(CallingModeActivity::class.java)
    }
}
