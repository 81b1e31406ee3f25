/*
 * Shows the screen for a failed OTP validation and sends the user back to a fresh
 * OtpLoginActivity. It extends OtpLoginActivity but sets its own layout and finds its views by id.
 * It shows branding's failure image when there is one, and the service provider logo. The Try
 * Again button, the toolbar back image and the system Back key all take the same return path.
 */
package com.cysadex.login.frontend;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import com.cysadex.common.BrandingUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

import org.koin.java.KoinJavaComponent;

public class ValidationFailedActivity extends OtpLoginActivity {
    private Button mTryAgainButton;
    private static final Logger sLog = new Logger(ValidationFailedActivity.class);
    private final BrandingUtils mBrandingUtils = KoinJavaComponent.get(BrandingUtils.class);

    // UI event listeners
    private final View.OnClickListener mTryAgainButtonListener = (v) -> {
        sLog.user("Try Again button click");
        returnToOtpLoginActivity();
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs first, and this layout then replaces any content set before it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.validation_failed_activity);

        Toolbar toolbar = findViewById(R.id.validation_failed_login_toolbar);
        ImageView imageView = findViewById(R.id.validation_failed_login_toolbar_back);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Listens for user back click
        imageView.setOnClickListener((v) -> onBackPressed());

        ImageView validationImage = findViewById(R.id.otp_validation_image);
        Drawable otpValidationFailedImage = mBrandingUtils.getOtpValidationFailedImage();
        // With no branded image, the view is removed from the layout instead of leaving an empty
        // slot.
        if (otpValidationFailedImage != null) {
            validationImage.setImageDrawable(otpValidationFailedImage);
        } else {
            validationImage.setVisibility(View.GONE);
        }

        mTryAgainButton = findViewById(R.id.tryAgainButton);
        mTryAgainButton.setOnClickListener(mTryAgainButtonListener);

        ImageView logo = findViewById(R.id.service_provider_logo);
        mBrandingUtils.drawServiceProviderLogo(logo, getWindowManager());
        hideBackArrow();
    }

    /**
     * Back never returns to the previous screen; it always restarts OTP login.
     */
    @Override public void onBackPressed() {
        returnToOtpLoginActivity();
    }

    private void returnToOtpLoginActivity() {
        Intent intent = new Intent(getApplicationContext(), OtpLoginActivity.class);
        // Clear the task, and start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
