/*
 * Reusable settings row that inflates a layout, chosen by subclasses through layoutResource, and
 * moves that layout's children into itself. It then shows an optional name and value, read from
 * XML attributes or set in code. Both text views start hidden and become visible only once text is
 * set. setEnabledness ties focus and click handling to the enabled flag and picks text colours
 * from both flags. In the layout editor, construction skips inflation, so the text views stay
 * null.
 */
package com.cysadex.settings.frontend

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.cysadex.cp.Gamma.R

import com.cysadex.log.Logger

open class SettingsView : RelativeLayout {
    private var nameView: TextView? = null
    private var valueView: TextView? = null

    var value: String?
        get() = valueView?.text.toString()
        set(value) {
            log.i("setValue $value")
            valueView?.text = value
            valueView?.visibility = View.VISIBLE
        }

    val name: String?
        get() = nameView?.text.toString()

    /**
     * This is read during construction from init, so an override must not depend on subclass
     * fields that are not yet initialised.
     */
    open val layoutResource: Int
        get() {
            return R.layout.settings_view
        }

    constructor(context: Context) : super(context) {
        if (!isInEditMode) {
            init()
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        if (!isInEditMode) {
            init()
            loadAttrs(attrs)
        }
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        if (!isInEditMode) {
            init()
            loadAttrs(attrs)
        }
    }

    private fun init() {
        // Inflated without a parent, so the layout's own root is thrown away once its children are
        // moved. A layout whose root is not a ViewGroup throws here.
        val root = View.inflate(context, layoutResource, null) as? ViewGroup ?: throw NullPointerException()

        // Move the inflated children directly into this view
        while (root.childCount != 0) {
            val v = root.getChildAt(0)
            root.removeViewAt(0)
            addView(v)
        }

        nameView = findViewById(butterknife.R.id.title)
        valueView = findViewById(R.id.value)
        // Both start hidden so that a row with no name or value shows no blank text until setName
        // or the value setter fills it.
        nameView?.visibility = View.GONE
        valueView?.visibility = View.GONE
    }

    private fun loadAttrs(attrs: AttributeSet) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.SettingsView)

        // By this code's reading of the styleable, 2 is the name, 3 is the value, 0 is editable
        // and 1 is enabled, and both flags default to true.
        val name = a.getString(2)
        val value = a.getString(3)
        val editable = a.getBoolean(0, true)
        val enabled = a.getBoolean(1, true)

        name?.let { setName(it) }
        value?.let { this.value = it }
        // Runs even when neither flag is set, so a row from XML defaults to editable and enabled
        // with primary and secondary colours.
        setEnabledness(editable, enabled)

        a.recycle()
    }

    fun setName(name: String) {
        log.i("setName $name")
        nameView!!.text = name
        nameView!!.visibility = View.VISIBLE
    }

    open fun setEnabledness(editable: Boolean, enabled: Boolean) {
        log.d("setEnabledness")

        // A row that is not editable but is enabled stays clickable and focusable, and only the
        // disabled colours mark it.
        isFocusable = enabled
        isClickable = enabled

        if (editable) {
            log.d("Setting is editable")
            if (enabled) {
                log.d("Setting is enabled")
                setTitleColour(R.color.TEXT_COLOR_PRIMARY)
                setValueColour(R.color.TEXT_COLOR_SECONDARY)
            } else {
                log.d("Setting is disabled")
                setTitleColour(R.color.TEXT_COLOR_DISABLED)
                setValueColour(R.color.TEXT_COLOR_DISABLED)
            }
        } else {
            log.d("Setting is not editable")
            setTitleColour(R.color.TEXT_COLOR_DISABLED)
            setValueColour(R.color.TEXT_COLOR_DISABLED)
        }
    }

    private fun setTitleColour(colourId: Int) {
        nameView?.setTextColor(ContextCompat.getColor(context, colourId))
    }

    private fun setValueColour(colourId: Int) {
        valueView?.setTextColor(ContextCompat.getColor(context, colourId))
    }

    fun setItalic(italic: Boolean) {
        valueView?.let {
            if (italic) {
                it.setTypeface(it.typeface, Typeface.ITALIC)
            } else {
                // A NORMAL typeface is built from the current one, because passing an italic
                // typeface with style NORMAL can leave the text italic.
                it.setTypeface(Typeface.create(it.typeface, Typeface.NORMAL), Typeface.NORMAL)
            }
        }
    }

    companion object {
        private val log = Logger(SettingsView::class.java)
    }

}
