/*
 * Offers three ways to get login details: scanning a QR code, opening the email app, or moving on
 * to manual login through the inherited launchNextActivity(). ButterKnife binds the @OnClick
 * methods to the layout's buttons, so bind() must follow setContentView().
 */
package com.cysadex.login.frontend;

import android.content.Intent;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cysadex.common.OrientationUtils;
import com.cysadex.common.frontend.EmailHelper;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.qrscanner.frontend.ScannerActivity;

public class FindLoginDetailsActivity extends StartLoginActivity {
    private EmailHelper emailHelper;
    private static final Logger sLog = new Logger(FindLoginDetailsActivity.class);

    public FindLoginDetailsActivity() {
        // Passes FIND_LOGIN_DETAILS to StartLoginActivity, which selects the behaviour of the
        // shared login base for this screen.
        super(Type.FIND_LOGIN_DETAILS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_login_details);
        ButterKnife.bind(this);
        emailHelper = new EmailHelper(this);
        OrientationUtils.maybeForcePortrait(this);
    }

    /**
     * Nothing happens when permissions are granted or when button clickability changes; these
     * overrides only satisfy the base class.
     */
    @Override
    protected void allPermissionsGranted() {
    }

    @Override
    protected void updateButtonsClickableStatus(Boolean clickable) {
    }

    @Override
    public void onBackPressed() {
        sLog.user("Clicked 'Back'");
        super.onBackPressed();
    }

    @OnClick(R.id.backButton)
    public void onBackClicked() {
        // Routed through onBackPressed so the on-screen back button and the system Back are logged
        // and handled the same way.
        onBackPressed();
    }

    @OnClick(R.id.scanQrCodeButton)
    public void onScanQrClicked() {
        sLog.user("Clicked 'Scan QR Code' button");
        startActivity(new Intent(this, ScannerActivity.class));
    }

    @OnClick(R.id.openMailButton)
    public void onOpenMailClicked() {
        sLog.user("Clicked 'Open Email' button");
        emailHelper.openEmailApp();
    }

    @OnClick(R.id.loginManuallyButton)
    public void onLoginClicked() {
        sLog.user("Clicked 'Log in Manually' button");
        launchNextActivity();
    }
}
