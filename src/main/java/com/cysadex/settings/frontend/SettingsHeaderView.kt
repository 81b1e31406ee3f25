/*
 * Header row for settings that inflates its layout into itself and, when inflated from XML, takes
 * its title from the SettingsHeaderView styleable attribute.
 */
package com.cysadex.settings.frontend

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.cysadex.cp.Gamma.R

class SettingsHeaderView : LinearLayout {
    private lateinit var ourRootView: View
    private lateinit var ourTitle: TextView

    fun setTitle(title: String?) {
        ourTitle.text = title
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        // init must run first, because loadAttrs calls setTitle, which reads the lateinit ourTitle
        // and would throw if it were not yet assigned.
        init(context)
        loadAttrs(attrs)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context)
        loadAttrs(attrs)
    }

    /**
     * With no attributes, the title stays as the layout defines it until setTitle is called.
     */
    constructor(context: Context) : super(context) {
        init(context)
    }

    private fun loadAttrs(attrs: AttributeSet) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.SettingsHeaderView)

        // Index 0 is the header title attribute
        setTitle(a.getString(0))

        a.recycle()
    }

    private fun init(context: Context) {
        ourRootView = View.inflate(context, R.layout.settings_header_view, this)

        ourTitle = ourRootView.findViewById(R.id.settings_header_view_title)
    }

}
