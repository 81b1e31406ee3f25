package com.cysadex.settings.frontend

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Switch

import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger

class SwitchSettingsView : SettingsView {

    /**
     * Without attributes the switch keeps its layout default.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Runs after the base constructor has inflated the layout, so the toggle exists.
        setupInitialCheckedState(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setupInitialCheckedState(attrs)
    }

    override fun setOnClickListener(listener: View.OnClickListener?) {
        // Set the on click listener for the entire view to just perform click on the toggle,
        // and set the given listener on the Switch itself.
        super.setOnClickListener { findViewById<Switch>(R.id.toggle).performClick() }
        findViewById<Switch>(R.id.toggle).setOnClickListener(listener)
    }

    var isChecked: Boolean
        get() = findViewById<Switch>(R.id.toggle).isChecked
        set(checked) {
            setSwitch(checked)
        }

    /**
     * Read by the base constructor while the view is being built.
     */
    override val layoutResource: Int
        get() {
            return R.layout.switch_settings_view
        }

    private fun setupInitialCheckedState(attrs: AttributeSet) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.SwitchSettingsView)
        // Index 0 is the initial checked state attribute
        setSwitch(a.getBoolean(0, false))
        a.recycle()
    }

    private fun setSwitch(checked: Boolean) {
        val toggle = findViewById<Switch>(R.id.toggle)
        toggle.isChecked = checked
    }

    // Pass in the desired state of the switch if we disable it.
    fun setEnabledness(editable: Boolean, enabled: Boolean, disabledSwitchState: Boolean = false) {
        log.d("setEnabledness")
        super.setEnabledness(editable, enabled)

        val toggle = findViewById<Switch>(R.id.toggle)
        toggle.isClickable = enabled
        toggle.isEnabled = enabled
        // Only an editable but disabled setting forces the switch state. A non-editable setting
        // keeps its current state.
        if (editable && !enabled) {
            // When the setting is disabled, show the requested switch state.
            setSwitch(disabledSwitchState)
        }
    }

    companion object {
        private val log = Logger(SwitchSettingsView::class.java)
    }
}
