/*
 * Shows a fixed explanation of callback mode. onCreate inflates the layout first, then sets up the
 * toolbar and the body text, because both look up views in that layout.
 */
package com.cysadex.settings.frontend

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.cysadex.common.frontend.LoggedInActivity
import com.cysadex.cp.Gamma.R

/**
 * Shows information about callback mode.
 */
class LearnMoreCallbackActivity : LoggedInActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_learn_more_callback)
        setupToolbar()
        setupContent()
    }

    /**
     * Shows the toolbar as the action bar but hides the action bar title, setting the title and
     * its style on the toolbar itself instead. A tinted close icon serves as navigation and
     * behaves like the back button.
     */
    private fun setupToolbar() {
        val myToolbar = findViewById<Toolbar>(R.id.learnMoreCallbackToolbar)
        setSupportActionBar(myToolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        findViewById<Toolbar>(R.id.learnMoreCallbackToolbar).setTitle(R.string.learn_more_callback_activity_title)
        findViewById<Toolbar>(R.id.learnMoreCallbackToolbar).setTitleTextAppearance(this, R.style.toolbar_title)
        val closeIcon = getDrawable(R.drawable.ic_close_white_24dp)!!
        DrawableCompat.setTint(closeIcon, ContextCompat.getColor(this, R.color.BRAND_ICON_TINT_INVERT))
        findViewById<Toolbar>(R.id.learnMoreCallbackToolbar).navigationIcon = closeIcon
        findViewById<Toolbar>(R.id.learnMoreCallbackToolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    private fun setupContent() {
        val contentView = findViewById<TextView>(R.id.learnMoreCallbackContent)
        // The brand name is substituted into the formatted content string before it is shown.
        val text = getString(R.string.learn_more_callback_content, getString(R.string.BRAND_NAME))
        contentView.text = text
    }

}
