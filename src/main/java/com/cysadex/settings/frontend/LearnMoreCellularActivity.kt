/*
 * Explains cellular mode on a screen built the same way as the callback one: a toolbar with a
 * close icon and a paragraph with the brand name filled in. It also has a callback-only section
 * whose visibility follows the calling mode from a view model. Koin creates that view model with
 * accountInterface as its parameter. It is first used when the service connects, so until then the
 * section keeps its layout default.
 */
package com.cysadex.settings.frontend

import android.content.ComponentName
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.Observer

import com.cysadex.common.frontend.LoggedInActivity
import com.cysadex.cp.Gamma.R
import com.cysadex.settings.CallingModeBaseViewModel

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

/**
 * Shows information about cellular mode.
 */
class LearnMoreCellularActivity : LoggedInActivity() {
    /**
     * The Koin delegate is lazy, so the view model is built only on first access in
     * setupObservers, after the service has connected.
     */
    private val viewModel: CallingModeBaseViewModel by viewModel { parametersOf(accountInterface) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_learn_more_cellular)
        setupToolbar()
        setupOutgoingCallsParagraph()
    }

    private fun setupToolbar() {
        val myToolbar = findViewById<Toolbar>(R.id.learnMoreCellularToolbar)
        setSupportActionBar(myToolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        findViewById<Toolbar>(R.id.learnMoreCellularToolbar).setTitle(R.string.learn_more_cellular_activity_title)
        findViewById<Toolbar>(R.id.learnMoreCellularToolbar).setTitleTextAppearance(this, R.style.toolbar_title)
        val closeIcon = getDrawable(R.drawable.ic_close_white_24dp)!!
        DrawableCompat.setTint(closeIcon, ContextCompat.getColor(this, R.color.BRAND_ICON_TINT_INVERT))
        findViewById<Toolbar>(R.id.learnMoreCellularToolbar).navigationIcon = closeIcon
        findViewById<Toolbar>(R.id.learnMoreCellularToolbar).setNavigationOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Observers are attached here rather than in onCreate, so the view model is not touched before
     * the service connects.
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        super.onServiceConnected(name, service)
        setupObservers()
    }

    private fun setupObservers() {
        // Observing with this activity as lifecycle owner limits updates to its active lifecycle.
        // A mode whose supportsCallback is true makes the section VISIBLE. A false value makes it
        // GONE, so it takes no space in the layout.
        viewModel.liveCallingModeAndOutgoingType.observe(this,
                Observer<CallingModeBaseViewModel.CallingModeAndOutgoingType> { callingModeAndOutgoingType ->
            findViewById<LinearLayout>(R.id.learnMoreCellularCallbackOnly).visibility =
                    if (callingModeAndOutgoingType.callingMode.supportsCallback) View.VISIBLE
                    else View.GONE
        })
    }

    /**
     * The brand name is read once and passed as the format argument of the outgoing-calls text.
     */
    private fun setupOutgoingCallsParagraph() {
        val brandName = getString(R.string.BRAND_NAME)
        val contentView = findViewById<TextView>(R.id.learnMoreCellularOutgoingText)
        val text = getString(R.string.learn_more_cellular_outgoing_content, brandName)
        contentView.text = text
    }

}
