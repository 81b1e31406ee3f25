/*
 * Builds the About screen: a service provider logo (or no logo area), the version and build line,
 * and two WebViews loaded from paths in the view model's UI model. onCreate must run first,
 * because it fetches the UI model that onResume reads to add an optional service status link. Two
 * actions leave the screen: the send feedback button opens SendLogActivity, and back may reopen
 * standalone settings before closing.
 */
package com.cysadex.settings.frontend

import android.content.Intent
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import butterknife.BindView
import butterknife.ButterKnife
import butterknife.OnClick

import com.cysadex.analytics.AnalyticsAgent
import com.cysadex.common.BrandingUtils
import com.cysadex.common.compat.HtmlCompat
import com.cysadex.common.frontend.EnhancedActivity
import com.cysadex.cp.Gamma.R
import com.cysadex.log.Logger
import com.cysadex.settings.AboutUiModel
import com.cysadex.settings.AboutViewModel

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class AboutActivity : EnhancedActivity() {
    companion object {
        private val log = Logger(AboutActivity::class.java)
    }

    private val brandingUtils: BrandingUtils by inject()

    @BindView(R.id.aboutToolbar)
    lateinit var aboutToolbar: Toolbar

    /**
     * Set in onCreate from the "LaunchedFromSettings" extra, and false when the intent or its
     * extras are missing; only onBackPressed reads it.
     */
    private var fromSettings: Boolean = false
    private val aboutViewModel : AboutViewModel by viewModel()
    /**
     * Assigned in onCreate before onResume reads it.
     */
    private lateinit var aboutUiModel: AboutUiModel


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        aboutUiModel = aboutViewModel.getUiModel()
        AnalyticsAgent.logEvent("About opened")

        setContentView(R.layout.about)
        // Binding has to come before setupToolbar, since aboutToolbar is a lateinit field filled
        // in by ButterKnife.
        ButterKnife.bind(this)
        setupToolbar()

        fromSettings = intent?.extras?.getBoolean("LaunchedFromSettings") ?: false

        val serviceProviderLogo = brandingUtils.getServiceProviderLogo(windowManager)
        // When there is no logo, the whole logo container is hidden, not just the image.
        if (serviceProviderLogo != null) {
            log.d("Display service provider logo")
            findViewById<ImageView>(R.id.service_provider_logo).setImageDrawable(serviceProviderLogo)
        } else {
            log.d("No SP logo - hiding")
            findViewById<View>(R.id.logoContainer).visibility = View.GONE
        }

        val versionNumber = findViewById<TextView>(R.id.aboutVersion)
        // Fills the format string with the version name and version code from the UI model.
        var versionString = getString(R.string.about_version_and_build, aboutUiModel.versionString, aboutUiModel.versionCode)
        versionNumber.text = versionString

        val aboutWebView = findViewById<WebView>(R.id.aboutWebView)
        aboutWebView.loadUrl(aboutUiModel.aboutFilePath)
        aboutWebView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY

        val licenseWebView = findViewById<WebView>(R.id.licenseWebView)
        licenseWebView.loadUrl(aboutUiModel.licenseFilePath)
        licenseWebView.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
    }

    override fun onResume() {

        val aboutServiceStatus = findViewById<TextView>(R.id.aboutServiceStatus)
        // With no status URL the text view is hidden, and no link or click listener is attached.
        if (aboutUiModel.serviceStatusUrl == null) {
            log.d("No service status URL")
            aboutServiceStatus.visibility = View.GONE
        } else {

            log.d("Got service status URL")

            val hrefText = getString(R.string.about_service_status);
            // Masking with 0xffffff drops the alpha byte. For example, 0xFF3366CC becomes
            // 0x3366CC, which gives "3366cc" for the font tag.
            val hexColor = Integer.toHexString(ContextCompat.getColor(this, R.color.changeable) and 0xffffff)
            val anchor = "<font color=\"#" + hexColor + "\"><a href=\"" + aboutUiModel.serviceStatusUrl + "\">" + hrefText + "</a></font>"
            val messageText = getString(R.string.about_connection_problems, anchor)
            aboutServiceStatus.text = HtmlCompat.fromHtml(messageText)
            // Without this movement method, the anchor in the parsed HTML would show but not
            // respond to taps.
            aboutServiceStatus.movementMethod = LinkMovementMethod.getInstance()
            aboutServiceStatus.setOnClickListener { log.user("Service status link clicked") }

        }

        super.onResume()
    }

    private fun setupToolbar() {
        setSupportActionBar(aboutToolbar)
        aboutToolbar.setTitleTextAppearance(this, R.style.toolbar_title)
        aboutToolbar.setTitle(R.string.about_toolbar_title)
        aboutToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        aboutToolbar.setNavigationOnClickListener(View.OnClickListener { onBackPressed() })
    }

    @OnClick(R.id.aboutSendFeedback)
    fun onSendFeedbackClicked() {
        log.user("Sending bug report")
        startActivity(Intent(this, SendLogActivity::class.java))
    }

    override fun onBackPressed() {
        // A VoWiFi-only client opened from settings gets StandaloneSettingsActivity started before
        // this screen finishes.
        if (fromSettings && BrandingUtils.isVoWiFiOnlyClient()) {
            startActivity(Intent(this, StandaloneSettingsActivity::class.java))
        }
        super.onBackPressed()
    }
}
