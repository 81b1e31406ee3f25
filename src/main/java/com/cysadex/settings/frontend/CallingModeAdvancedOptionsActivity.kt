/*
 * Lets the user choose how outgoing calls are placed and which number callback calls use. Radio
 * buttons are built in onServiceConnected, one for each OutgoingType value, each tagged with its
 * type, and the observer finds the button to check by that tag. The callback row opens
 * ChooseCallbackNumberDialog with the current list and selection. The choice returns through
 * onCallFromSelected as an index into that list. The view model is touched only once
 * accountInterface exists.
 */
package com.cysadex.settings.frontend

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import com.cysadex.call.OutgoingType
import com.cysadex.common.frontend.LoggedInActivity
import com.cysadex.cp.Gamma.R
import com.cysadex.settings.CallingModeAdvancedOptionsViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

/**
 * The advanced calling options: how outgoing calls are made, and the number that callback calls
 * ring first.
 */
class CallingModeAdvancedOptionsActivity : LoggedInActivity(), ChooseCallbackNumberDialog.Listener {
    /**
     * Resolved once the service has connected, because it needs the account interface.
     */
    private val viewModel: CallingModeAdvancedOptionsViewModel by viewModel { parametersOf(accountInterface) }

    /**
     * Set in onCreate and filled with buttons and listeners only after the service connects.
     */
    private lateinit var outgoingTypeGroup: RadioGroup
    private lateinit var callbackNumberView: SettingsView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calling_mode_advanced_options)
        val toolbar = findViewById<Toolbar>(R.id.calling_mode_advanced_toolbar)
        toolbar.setTitle(R.string.calling_mode_advanced_options_title)
        toolbar.setTitleTextAppearance(this, R.style.toolbar_title)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        outgoingTypeGroup = findViewById(R.id.calling_mode_outgoing_type)
        callbackNumberView = findViewById(R.id.calling_mode_callback_number)
        findViewById<View>(R.id.calling_mode_learn_more_callback).setOnClickListener {
            startActivity(Intent(this, LearnMoreCallbackActivity::class.java))
        }
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        super.onServiceConnected(name, service)
        // One radio button per outgoing type, in the order of OutgoingType, tagged with its type.
        outgoingTypeGroup.removeAllViews()
        for (type in OutgoingType.values()) {
            val button = RadioButton(this)
            // RadioGroup.check works by id, so each created button needs a unique one.
            button.id = View.generateViewId()
            button.text = type.getFriendlyName(this)
            button.tag = type
            // The click sends the type to the view model. The observer then checks the button
            // matching what the view model reports.
            button.setOnClickListener { viewModel.setOutgoingType(type) }
            outgoingTypeGroup.addView(button)
        }
        callbackNumberView.setOnClickListener {
            // Before the numbers have loaded, a tap does nothing.
            val numbers = viewModel.liveCallbackNumbers.value ?: return@setOnClickListener
            val dialog = ChooseCallbackNumberDialog.newInstance(numbers.selectedIndex, numbers.items)
            // The dialog reports the chosen index back through onCallFromSelected on this
            // activity.
            dialog.listener = this
            dialog.show(supportFragmentManager, "ChooseCallbackNumberDialog")
        }
        viewModel.liveCallingModeAndOutgoingType.observe(this, Observer { callingModeAndOutgoingType ->
            val selected = outgoingTypeGroup.findViewWithTag<RadioButton>(callingModeAndOutgoingType.outgoingType)
            if (selected != null) {
                outgoingTypeGroup.check(selected.id)
            }
            // The callback number row is shown only when the calling mode supports callback.
            callbackNumberView.visibility =
                    if (callingModeAndOutgoingType.callingMode.supportsCallback) View.VISIBLE else View.GONE
        })
        // The row shows the text of the currently selected number.
        viewModel.liveCallbackNumbers.observe(this, Observer { callbackNumberView.value = it.selectedItem })
    }

    override fun onResume() {
        super.onResume()
        if (accountInterface != null) {
            // A phone may have been added in another screen.
            viewModel.checkForNewPhones()
        }
    }

    override fun onCallFromSelected(item: Int) {
        // The index points into the items list given to the dialog, e.g. 1 selects its second
        // number.
        viewModel.setDefaultCallbackNumberIndex(item)
    }
}
