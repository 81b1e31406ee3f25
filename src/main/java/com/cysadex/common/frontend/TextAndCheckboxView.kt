/*
 * Compound row that inflates a layout holding a checkbox, a title, a subtitle and an icon, and
 * exposes the checkbox through Checkable so callers can treat the whole row as checkable. One
 * constructor takes the texts and icon directly; the other reads them, plus an initial checked
 * state, from XML styled attributes. Text and icon setters only show their view when given a
 * non-null value, so absent parts keep whatever visibility the layout gives them.
 */
package com.cysadex.common.frontend

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.Checkable
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger

/**
 * View that shows some text and an optional icon alongside a checkbox.
 */
class TextAndCheckboxView : RelativeLayout, Checkable {

    private val checkbox: CheckBox
    private val checkboxTitle: TextView
    private val checkboxSubtitle: TextView
    private val checkboxIcon: ImageView

    constructor(
        context: Context,
        checkboxTitleString: String,
        checkboxSubtitleString: String,
        checkboxIconDrawable: Drawable
    ) : super(context) {
        // Inflating must come first: the findViewById calls below look up children of this layout,
        // and every non-null val has to be assigned in each constructor.
        inflate(context, R.layout.text_and_checkbox_view, this)
        checkbox = findViewById(R.id.checkbox)
        checkboxTitle = findViewById(R.id.checkbox_title)
        checkboxSubtitle = findViewById(R.id.checkbox_subtitle)
        checkboxIcon = findViewById(R.id.checkbox_icon)
        setCheckboxTitle(checkboxTitleString)
        setCheckboxSubtitle(checkboxSubtitleString)
        setCheckboxIcon(checkboxIconDrawable)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflate(context, R.layout.text_and_checkbox_view, this)
        checkbox = findViewById(R.id.checkbox)
        checkboxTitle = findViewById(R.id.checkbox_title)
        checkboxSubtitle = findViewById(R.id.checkbox_subtitle)
        checkboxIcon = findViewById(R.id.checkbox_icon)
        // No icon attribute is read here, so rows declared in XML never get an icon set.
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.text_and_checkbox)
        checkbox.isChecked = attributes.getBoolean(R.styleable.text_and_checkbox_checkedByDefault, false)
        setCheckboxTitle(attributes.getString(R.styleable.text_and_checkbox_checkboxTitle))
        setCheckboxSubtitle(attributes.getString(R.styleable.text_and_checkbox_checkboxSubtitle))
        // Recycling returns the TypedArray, so the attributes must not be read after this.
        attributes.recycle()
    }

    override fun isChecked(): Boolean {
        log.d("isChecked")
        return checkbox.isChecked
    }

    override fun setChecked(checked: Boolean) {
        log.d("setChecked: $checked")
        checkbox.isChecked = checked
    }

    override fun toggle() {
        checkbox.toggle()
    }

    fun setOnCheckedChangeListener(onCheckedChangeListener: CompoundButton.OnCheckedChangeListener) {
        checkbox.setOnCheckedChangeListener(onCheckedChangeListener)
    }

    private fun setCheckboxTitle(title: String?) {
        // A null title leaves the view unchanged rather than hiding it.
        if (title != null) {
            checkboxTitle.text = title
            checkboxTitle.visibility = VISIBLE
        }
    }

    private fun setCheckboxSubtitle(subtitle: String?) {
        if (subtitle != null) {
            checkboxSubtitle.text = subtitle
            checkboxSubtitle.visibility = VISIBLE
        }
    }

    private fun setCheckboxIcon(icon: Drawable?) {
        if (icon != null) {
            checkboxIcon.setImageDrawable(icon)
            checkboxIcon.visibility = VISIBLE
        }
    }

    /**
     * Clicks register on the checkbox_clickable_area child instead of this view itself, so the
     * listener fires only for taps inside that area.
     */
    override fun setOnClickListener(listener: OnClickListener?) {
        findViewById<View>(R.id.checkbox_clickable_area).setOnClickListener(listener)
    }

    companion object {
        private val log = Logger(
            TextAndCheckboxView::class.java
        )
    }
}
