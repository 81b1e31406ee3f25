package com.cysadex.settings.frontend

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger
import kotlinx.android.synthetic.main.checkbox_settings_view.view.*

/**
 * A composite class that represents various settings that are best represented using a checkbox.
 * Allows setting up the checked state in xml and exposes methods to change it in code and to
 * set up a listener for clicks.
 */
class CheckboxSettingsView : SettingsView {

    companion object {
        private val log = Logger(CheckboxSettingsView::class.java)
    }

    private var autoChecking = true

    /**
     * Called when the view is programmatically built.
     */
    constructor(context: Context) : super(context)

    /**
     * Called when the view is built from xml and sets the initial checked state
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setupInitialCheckedState(attrs)
    }

    /**
     * Called when the view is built from xml and there is a supplied style
     * to apply to the view.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        setupInitialCheckedState(attrs)
    }

    // Reports the checkbox's own state, even when the checkbox is GONE.
    var isChecked: Boolean
        get() {
            return checkbox.isChecked
        }
        set(checked) {
            setCheckBox(if (checked) CheckboxEnum.CHECKED else CheckboxEnum.CLEAR)
        }

    // A click anywhere on the row is forwarded to the checkbox, so the checkbox toggles first and
    // then runs _l. This means _l sees the new checked state. Passing null still keeps the
    // forwarding.
    override fun setOnClickListener(_l: View.OnClickListener?) {
        super.setOnClickListener(View.OnClickListener({
            checkbox.performClick()
        }))
        // This listener is replaced by any later call to setCheckboxClickListener, and the
        // reverse.
        checkbox.setOnClickListener(_l)
    }

    private fun setupInitialCheckedState(attrs: AttributeSet) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.CheckboxSettingsView)
        // The attribute value is used as an ordinal of CheckboxEnum: 0 is CLEAR, 1 is CHECKED and
        // 2 is GONE. If the attribute is absent, the checkbox is hidden. A value above 2 throws.
        setCheckBox(CheckboxEnum.values()[a.getInt(
                0, CheckboxEnum.GONE.ordinal)])
        // The TypedArray must be recycled once read.
        a.recycle()
    }

    private fun setCheckBox(iconState: CheckboxEnum) {
        // Hiding leaves the checked state untouched, so isChecked() still returns the last value.
        if (iconState == CheckboxEnum.GONE) {
            checkbox.visibility = View.GONE
        } else {
            checkbox.visibility = View.VISIBLE
            checkbox.isChecked = (iconState == CheckboxEnum.CHECKED)
        }
    }

    /**
     * Sets the auto-checking flag, which defaults to true.
     */
    fun setAutoChecking(autoChecking: Boolean) {
        this.autoChecking = autoChecking
    }

    fun setCheckboxClickListener(listener: View.OnClickListener) {
        checkbox.setOnClickListener(listener)
    }

    /**
     *  Allow for enabling/disabling the setting. The checkbox is only clickable while the
     *  setting is enabled. If the setting is being set to disabled (i.e. `enabled` is false and
     *  `editable` is true), it shows `disabledCheckboxState`, as this is what it will behave
     *  like, regardless of what it may have been before. If the setting is not editable, i.e.
     *  the checked/unchecked status shows status rather than the settings to be changed, then
     *  it is left as is, even if now disabled.
     */
    fun setEnabledness(editable: Boolean, enabled: Boolean, disabledCheckboxState: Boolean = false) {
        log.d("setEnabledness")
        super.setEnabledness(editable, enabled)

        checkbox.isClickable = enabled
        checkbox.isEnabled = enabled
        // A non-editable box shows status, so its state is kept even while disabled.
        if (editable && !enabled) {
            checkbox.isChecked = disabledCheckboxState
        }
    }

    override val layoutResource: Int
        get() {
            return R.layout.checkbox_settings_view
        }

    // The declaration order must match the xml attribute values, because they are mapped by
    // ordinal.
    enum class CheckboxEnum {
        CLEAR,
        CHECKED,
        GONE
    }
}
