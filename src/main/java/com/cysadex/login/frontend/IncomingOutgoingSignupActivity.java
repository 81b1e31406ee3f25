/*
 * Shows the terms-agreement step of the login flow. The user must tick two rows, one for incoming
 * and one for outgoing calls, and each tap re-enables the accept button only when both are ticked.
 * Accepting stores three agreement flags and calls launchNextActivity. Intro, note and terms-link
 * texts come from branding, and the carrier terms link appears only when a carrier EULA is
 * required. Row states survive a configuration change through IncomingOutgoingConfig, and
 * onRestoreInstanceState puts them back over the superclass restore. A failed login resets the
 * flags unless a login has succeeded before.
 */
package com.cysadex.login.frontend;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.OrientationUtils;
import com.cysadex.common.frontend.TextAndCheckboxView;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

import org.koin.java.KoinJavaComponent;

/**
 * Activity asking the user to agree to the incoming and outgoing call terms.
 */
public class IncomingOutgoingSignupActivity extends StartLoginActivity {

    private static final Logger sLog = new Logger(IncomingOutgoingSignupActivity.class);

    @BindView(R.id.incoming_outgoing_signup_toolbar_back)
    ImageView buttonBack;

    @BindView(R.id.incoming_outgoing_signup_toolbar)
    Toolbar toolbar;

    /**
     * The two agreement rows and the accept button, looked up in onCreate rather than bound by
     * ButterKnife.
     */
    private TextAndCheckboxView mIncomingView;
    private TextAndCheckboxView mOutgoingView;
    private Button mAcceptButton;

    // Constant for putting/retrieving the dynamic link information from the intents
    private static final String DYNAMIC_LINK_ANDROID_ID_KEY = "DYNAMIC_LINK_ANDROID_ID_KEY";
    private static final String DYNAMIC_LINK_SUBSCRIBER_KEY = "DYNAMIC_LINK_SUBSCRIBER_KEY";
    private static final String DYNAMIC_LINK_PASSWORD_KEY = "DYNAMIC_LINK_PASSWORD_KEY";

    /* Creates an intent for this activity, carrying the dynamic link details if present */
    public static Intent createIntent(Context incomingContext, String androidId, String username, String password) {
        Intent intent = new Intent(incomingContext,
                IncomingOutgoingSignupActivity.class);
        Bundle bundle = new Bundle();
        // The three extras are added only when androidId is non-null, so a null androidId gives an
        // intent with an empty bundle even when username and password are set.
        if (androidId != null) {
            bundle.putString(DYNAMIC_LINK_ANDROID_ID_KEY, androidId);
            bundle.putString(DYNAMIC_LINK_SUBSCRIBER_KEY, username);
            bundle.putString(DYNAMIC_LINK_PASSWORD_KEY, password);
        }
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Immutable carrier for the two row states across a configuration change; it is only read back
     * in onCreate.
     */
    private static class IncomingOutgoingConfig {

        private final boolean mIncomingChecked;
        private final boolean mOutgoingChecked;

        IncomingOutgoingConfig(boolean incomingChecked, boolean outgoingChecked) {
            mIncomingChecked = incomingChecked;
            mOutgoingChecked = outgoingChecked;
        }
    }

    public IncomingOutgoingSignupActivity() {
        super(Type.POST_CDAP);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.incoming_outgoing_signup);
        // Must follow setContentView, since the binding looks views up under the window's decor
        // view; it fills toolbar and buttonBack.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed toolbar, so getSupportActionBar returns it here.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        buttonBack.setOnClickListener(v -> onBackPressed());

        OrientationUtils.maybeForcePortrait(this);

        BrandingUtils brandingUtils = KoinJavaComponent.get(BrandingUtils.class);

        String appName = getString(R.string.BRAND_NAME_LONG);
        String providerName = brandingUtils.getServiceProviderName();
        String introText;

        // With a carrier EULA the intro names both the app and the service provider; without one
        // it names only the app.
        if (brandingUtils.isCdapEulaRequired()) {
            introText = getString(R.string.signup_activity_intro_double, appName, providerName);
        } else {
            introText = getString(R.string.signup_activity_intro, appName);
        }
        ((TextView) findViewById(R.id.incoming_outgoing_intro)).setText(introText);

        String note = getString(R.string.signup_activity_note, appName);
        ((TextView) findViewById(R.id.incoming_outgoing_note)).setText(note);
        mAcceptButton = (Button) findViewById(R.id.incoming_outgoing_accept_button);

        mIncomingView = findViewById(R.id.incoming_signup);
        mOutgoingView = findViewById(R.id.outgoing_signup);

        // Non-null only when this instance is recreated after a configuration change; it then
        // holds the states captured by onRetainCustomNonConfigurationInstance.
        Object lastNonConfigInstance = getLastCustomNonConfigurationInstance();
        if (lastNonConfigInstance != null) {
            IncomingOutgoingConfig config =
                    (IncomingOutgoingConfig) lastNonConfigInstance;
            mIncomingView.setChecked(config.mIncomingChecked);
            mOutgoingView.setChecked(config.mOutgoingChecked);
        }

        // One listener serves both rows. A tap anywhere on a row toggles the CheckBox found inside
        // it by the appcompat checkbox id, so each row must contain one with that id.
        // onCheckboxToggled then re-reads both rows.
        View.OnClickListener viewClick = view -> {
            CheckBox checkbox = view.findViewById(
                    androidx.appcompat.R.id.checkbox);
            checkbox.toggle();
            onCheckboxToggled();
        };

        mIncomingView.setOnClickListener(viewClick);
        mOutgoingView.setOnClickListener(viewClick);

        String applicationName = getString(R.string.BRAND_NAME);
        // Same condition as the intro choice, so the carrier terms link and its divider are shown
        // only when a carrier EULA is required.
        int carrierTermsVisibility = (brandingUtils.isCdapEulaRequired()) ? View.VISIBLE
                                                                          : View.GONE;

        TextView showAppTerms = (TextView) findViewById(R.id.show_app_terms);
        String termsText = getString(R.string.signup_activity_view_terms, applicationName);
        showAppTerms.setText(termsText);
        // The app terms link is shown in every case, unlike the carrier link below.
        showAppTerms.setVisibility(View.VISIBLE);

        TextView showCarrierTerms = (TextView) findViewById(R.id.show_carrier_terms);
        String carrierTermsText = getString(R.string.signup_activity_view_terms, providerName);
        showCarrierTerms.setText(carrierTermsText);
        showCarrierTerms.setVisibility(carrierTermsVisibility);
        findViewById(R.id.show_carrier_terms_divider).setVisibility(carrierTermsVisibility);
    }

    /**
     * No-op, so a full permission grant starts nothing on this screen.
     */
    @Override
    protected void allPermissionsGranted() {}

    /**
     * No-op, so permission state does not change which buttons are clickable here.
     */
    @Override
    protected void updateButtonsClickableStatus(Boolean allPermissionsGranted) {}

    /**
     * Opens whatever intent BrandingUtils builds for the app terms; onViewCarrierTerms does the
     * same for the carrier terms.
     */
    public void onViewAppTerms(View v) {
        sLog.user("Selected view application terms");
        Intent terms = KoinJavaComponent.get(BrandingUtils.class).getIntentForAppTerms();
        startActivity(terms);
    }

    public void onViewCarrierTerms(View v) {
        sLog.user("Selected view carrier terms");
        Intent terms = KoinJavaComponent.get(BrandingUtils.class).getIntentForCarrierTerms();
        startActivity(terms);
    }

    public void onAccept(View v) {
        sLog.user("Pressed accept to signup to terms");

        // All three flags are set together. onLoginFailed resets the same three, and
        // isSignupActivityRequired reads Signup and PrefsEULA.
        Constants.putBoolean(this, "com.cysadex.cp.Gamma.PrefsEULA", true);
        Constants.putBoolean(this, "com.cysadex.cp.Gamma.PrefsCarrierEULA", true);
        Constants.putBoolean(this, "com.cysadex.cp.Gamma.Signup", true);

        AnalyticsAgent.logEvent("EULA decided", "Action completed", "Completed");

        launchNextActivity();
    }

    private void onCheckboxToggled() {
        boolean incomingChecked = mIncomingView.isChecked();
        boolean outgoingChecked = mOutgoingView.isChecked();

        sLog.user("onCheckboxToggled: Incoming ", incomingChecked, " outgoing ", outgoingChecked);

        // Both rows must be ticked; for example incoming true and outgoing false leaves the button
        // disabled.
        mAcceptButton.setEnabled(incomingChecked && outgoingChecked);
    }

    @Override
    protected void onLoginFailed(boolean failCausedByBandedDevice) {
        // failCausedByBandedDevice only picks the word in the log line, "cancelled" or "failed";
        // both cases take the same branch below.
        sLog.i("Login ", (failCausedByBandedDevice ? "cancelled" : "failed"));

        // If a login has ever succeeded just finish, otherwise clear the agreement flags.
        if (Constants.getBoolean(this, "com.cysadex.cp.Gamma.HasLoggedIn", false)) {
            sLog.i("Successfully logged in - finishing");
            finish();
        } else {
            // With no earlier login the agreement is withdrawn, so the three flags read false
            // until onAccept runs again.
            Constants.putBoolean(this, "com.cysadex.cp.Gamma.PrefsEULA", false);
            Constants.putBoolean(this, "com.cysadex.cp.Gamma.PrefsCarrierEULA", false);
            Constants.putBoolean(this, "com.cysadex.cp.Gamma.Signup", false);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Captured when the activity is torn down for a configuration change and handed to the new
        // instance through getLastCustomNonConfigurationInstance.
        return new IncomingOutgoingConfig(mIncomingView.isChecked(), mOutgoingView.isChecked());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Keep the current checkbox states rather than the ones restored by the superclass.
        boolean incomingChecked = mIncomingView.isChecked();
        boolean outgoingChecked = mOutgoingView.isChecked();
        // onRestoreInstanceState runs after onCreate, so the states saved above are the ones
        // onCreate set from the retained config.
        super.onRestoreInstanceState(savedInstanceState);
        mIncomingView.setChecked(incomingChecked);
        mOutgoingView.setChecked(outgoingChecked);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If services are still bound when we return here, unbind them.
        if (mServiceBound) {
            sLog.i("onResume on back");
            unbindServices();
        }
    }

    /**
     * Reads the Signup flag and the softphone setting and logs them with
     * carrierRequiredAndFailedToAgree. The return value is false in every case, whatever those
     * values hold.
     */
    public static boolean isSignupActivityRequired(Context incomingContext) {
        // The stored PrefsEULA value is passed as the default for Signup, and false is the default
        // for PrefsEULA.
        boolean agreedTocAndSignupComplete = Constants.getBoolean(incomingContext,
                "com.cysadex.cp.Gamma.Signup",
                Constants.getBoolean(incomingContext, "com.cysadex.cp.Gamma.PrefsEULA", false));
        boolean carrierRequiredAndFailedToAgree = false;
        boolean softphoneBranded = KoinJavaComponent.get(BrandingUtils.class).isSoftphoneAllowed();

        sLog.d("isSignupActivityRequired agreed: ", agreedTocAndSignupComplete,
                                 " branded: ", carrierRequiredAndFailedToAgree,
                                 " softphone branded: ", softphoneBranded);
        return false;
    }
}
