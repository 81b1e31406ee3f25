/*
 * Shows one licence agreement in a WebView and records whether the user accepts it. Intent extras
 * choose the carrier or app agreement and whether the accept and decline buttons appear. The
 * chosen EulaEnum supplies both the file to load and the preferences key under which the decision
 * is stored. onAccept stores true and moves on through launchNextActivity, while onDecline and
 * non-cancelled login failures store false. The static isAppTermsActivityRequired and
 * isCarrierTermsActivityRequired read the same keys, so callers can decide whether to show this
 * screen.
 */
package com.cysadex.login.frontend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.OrientationUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.settings.frontend.StandaloneSettingsActivity;

import org.koin.java.KoinJavaComponent;

public class TermsActivity extends StartLoginActivity {

    private EulaEnum mCurrentlyDisplayingEula;
    private static final Logger sLog = new Logger(TermsActivity.class);
    private final BrandingUtils mBrandingUtils = KoinJavaComponent.get(BrandingUtils.class);
    @BindView(R.id.terms_toolbar) Toolbar termsToolbar;
    public static final String EXTRA_SHOW_CARRIER_EULA = "ShowCarrierEula";
    public static final String EXTRA_SHOW_BUTTONS = "ShowButtons";

    public TermsActivity() { super(StartLoginActivity.Type.POST_CDAP); }

    /**
     * Each constant pairs a preferences key with a branding-supplied agreement file; the keys must
     * match the literals used by the static required-checks further down.
     */
    public enum EulaEnum {
        CARRIER {
            String getPreferencesKey() {
                return "com.cysadex.cp.Gamma.PrefsCarrierEULA";
            }

            String getEulaFilepath(BrandingUtils brandingUtils) {
                return brandingUtils.getCdapEulaFilepath();
            }
        },
        APP {
            String getPreferencesKey() {
                return "com.cysadex.cp.Gamma.PrefsEULA";
            }

            String getEulaFilepath(BrandingUtils brandingUtils) {
                return brandingUtils.getAppEulaFilepath();
            }
        };

        /**
         * Loads the agreement straight into the activity's eula_webview, so it must run after
         * setContentView.
         */
        private void onShow(TermsActivity termsActivity) {
            sLog.d("Showing ", name(), " EULA");
            WebView webview = termsActivity.findViewById(R.id.eula_webview);
            webview.loadUrl(getEulaFilepath(termsActivity.mBrandingUtils));
            webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        }
        abstract String getPreferencesKey();
        abstract String getEulaFilepath(BrandingUtils brandingUtils);
    }

    /**
     * Set from the launching intent's LaunchedFromSettings extra; it changes back navigation in
     * VoWiFi-only clients.
     */
    private boolean fromSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If the window doesn't have an indeterminate progress bar feature
        // then request one.
        if (!getWindow().hasFeature(Window.FEATURE_INDETERMINATE_PROGRESS)) {
            requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            setProgressBarIndeterminate(true);
        }
        super.onCreate(savedInstanceState);
        if (getIntent() != null && getIntent().getExtras() != null) {
            fromSettings = getIntent().getExtras().getBoolean("LaunchedFromSettings");
        }
        OrientationUtils.maybeForcePortrait(this);

        setContentView(R.layout.terms);
        ButterKnife.bind(this);
        setupToolbar();

        // The spinner starts hidden; the chrome client shows it while a page loads.
        setProgressBarIndeterminateVisibility(false);

        WebView view = (WebView)findViewById(R.id.eula_webview);
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The spinner is visible for progress 0 to 99 and hidden at 100.
                if(progress < 100) {
                    setProgressBarIndeterminateVisibility(true);
                } else {
                    setProgressBarIndeterminateVisibility(false);
                }
            }
        });
        // The buttons stay visible when the extra is absent.
        boolean showButtons = getIntent().getBooleanExtra(EXTRA_SHOW_BUTTONS, true);
        findViewById(R.id.accept_decline_buttons).setVisibility(showButtons ? View.VISIBLE
                                                                            : View.GONE);

        // Falls back to the app agreement when the extra is missing or false.
        mCurrentlyDisplayingEula = getIntent().getBooleanExtra(EXTRA_SHOW_CARRIER_EULA, false) ?
                                       EulaEnum.CARRIER : EulaEnum.APP;
        mCurrentlyDisplayingEula.onShow(this);
    }

    private void setupToolbar() {
        setSupportActionBar(termsToolbar);
        termsToolbar.setTitleTextAppearance(this, R.style.toolbar_title);
        termsToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        termsToolbar.setTitle(R.string.incoming_outgoing_signup_toolbar_title);
        termsToolbar.setNavigationOnClickListener((v) -> onBackPressed());
        AnalyticsAgent.logEvent("EULA presented");
    }

    /**
     * Stores acceptance for the agreement on screen and launches the next activity; only
     * VoWiFi-only clients also finish this one.
     */
    public void onAccept(View oView) {
        sLog.user("Accepted EULA");
        storeAcceptance(true);
        launchNextActivity();
        if (BrandingUtils.isVoWiFiOnlyClient()) {
            finish();
        }
    }

    @Override
    protected void allPermissionsGranted() {
        // nothing needed
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Passes the displayed agreement to the next instance across a configuration change.
        return mCurrentlyDisplayingEula;
    }

    private void storeAcceptance(boolean accepted) {
        // Writes under the key of the agreement on screen, so accepting the carrier agreement does
        // not mark the app agreement as accepted.
        Constants.putBoolean(this, mCurrentlyDisplayingEula.getPreferencesKey(), accepted);
        AnalyticsAgent.logEvent("EULA decided",
                                "Action completed",
                                accepted ? "Completed" : "Cancelled");
    }

    public void onDecline(View view) {
        sLog.user("Declined EULA");
        // finish() only schedules closing, so the decline stored afterwards is still written.
        this.finish();
        storeAcceptance(false);
    }

    @Override
    protected void updateButtonsClickableStatus(Boolean enabled) {
        // Nothing to update
    }

    @Override
    protected void onLoginFailed(boolean cancelled) {
        sLog.i("Login ", cancelled ? "cancelled" : "failed");
        // A rejection is stored for every failure, and for every cancellation except in
        // VoWiFi-only clients. Example: a cancelled login in a VoWiFi-only client keeps whatever
        // acceptance was stored before.
        if (!BrandingUtils.isVoWiFiOnlyClient() || !cancelled) {
            sLog.i("Setting EULA as rejected.");
            storeAcceptance(false);
        }
        unbindServices();
    }

    public static boolean isAppTermsActivityRequired(Context c) {
        sLog.d("isAppTermsActivityRequired");
        // Stays required until the app key holds true; a missing key counts as not accepted.
        return !Constants.getBoolean(c, "com.cysadex.cp.Gamma.PrefsEULA", false);
    }

    public static boolean isCarrierTermsActivityRequired(Context c) {
        sLog.d("isCarrierTermsActivityRequired");
        BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);
        // Carrier terms are needed only when branding requires them and they have not yet been
        // accepted.
        return (!Constants.getBoolean(c, "com.cysadex.cp.Gamma.PrefsCarrierEULA", false) &&
                brandingUtils.isCdapEulaRequired());
    }

    @Override
    public void onBackPressed() {
        // If we launched from settings and are in a VoWiFi-only client then when back is pressed,
        // relaunch the settings screen.
        if (fromSettings && BrandingUtils.isVoWiFiOnlyClient()) {
            Intent settingsIntent = new Intent(this, StandaloneSettingsActivity.class);
            startActivity(settingsIntent);
        }

        super.onBackPressed();
    }
}
