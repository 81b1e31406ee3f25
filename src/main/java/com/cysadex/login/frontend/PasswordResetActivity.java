/*
 * Lets a user ask for a password-reset email by entering a phone number or, where branding allows
 * email login, an email address. onCreate binds the views, applies branding and binds
 * AccessionService; once the service connects, its binder supplies the PasswordResetInterface that
 * requestResetLinkViaEmail sends through. Pressing Enter in the field or tapping the reset button
 * both run that request, which locks the input and shows dialog 20 until the success or failure
 * callback hides it and shows a result dialog. Both callbacks post their UI work with
 * runOnUiThread, so they still work when called off the main thread.
 */
package com.cysadex.login.frontend;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.frontend.EnhancedActivity;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.log.Logger;
import com.cysadex.login.PasswordResetInterface;
import com.cysadex.login.RequestPasswordResetEmailCallback;

import org.koin.java.KoinJavaComponent;

public class PasswordResetActivity extends EnhancedActivity
        implements RequestPasswordResetEmailCallback {

    @BindView(R.id.number_entry_box) EditText mPhoneOrEmail;
    @BindView(R.id.resetPasswordButton) Button mResetPasswordButton;
    @BindView(R.id.password_reset_toolbar) Toolbar mToolbar;
    @BindView(R.id.service_provider_logo) ImageView mLogo;
    @BindView(R.id.reset_account_entry_hint) TextView mDescription;
    @BindView(R.id.password_reset_toolbar_back) ImageView mBackButton;
    private final BrandingUtils mBrandingUtils = KoinJavaComponent.get(BrandingUtils.class);
    /**
     * Null until the service connects, and again after it disconnects or the activity is
     * destroyed; requests are refused while it is null.
     */
    private PasswordResetInterface mPasswordResetInterface;
    /**
     * True only if bindService succeeded, and onDestroy unbinds only in that case.
     */
    private boolean mBound = false;
    private static final Logger sLog = new Logger(PasswordResetActivity.class);

    // UI event listeners
    private final View.OnClickListener mResetPasswordListener = (v) -> {
        sLog.user("Clicked the request reset button - sending password reset email request");
        requestResetLinkViaEmail();
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.password_reset);
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mBrandingUtils.drawServiceProviderLogo(mLogo, getWindowManager());

        // With email login enabled, the field takes email-style text and the hint and description
        // mention email; otherwise the layout's defaults stay.
        if (mBrandingUtils.isEmailLoginAllowed()) {
            mPhoneOrEmail.setHint(R.string.login_phone_number_or_email_placeholder);
            mPhoneOrEmail.setInputType(
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            mDescription.setText(R.string.reset_password_via_email_phone_number_or_email_hint);
        }

        // Listens for user back click
        mBackButton.setOnClickListener((v) -> onBackPressed());

        // Binding is asynchronous, so a request made before onServiceConnected runs finds a null
        // interface and is logged instead of sent.
        mBound = bindService(
                new Intent(this, AccessionService.class),
                mConnection, Context.BIND_AUTO_CREATE);

        // Only the ACTION_DOWN of Enter triggers a request, so one key press sends at most one.
        // The listener returns the request's result: it consumes the key only when a request was
        // sent, and returns false for other keys, an empty entry or an unconnected service.
        mPhoneOrEmail.setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                sLog.user("Pressed the Done button - sending password reset email request");
                return requestResetLinkViaEmail();
            }
            return false;
        });

        mResetPasswordButton.setOnClickListener(mResetPasswordListener);
    }

    /**
     * Trims the field first. An empty result shows a missing-information dialog and returns false.
     * A non-empty value returns false if the service is not connected, and otherwise is sent with
     * this activity as the callback, after which the loading dialog is shown and true is returned.
     * Example: "  5551234 " becomes "5551234" and is sent.
     */
    private boolean requestResetLinkViaEmail() {
        String phoneOrEmail = mPhoneOrEmail.getText().toString().trim();
        boolean enableResetButton = !phoneOrEmail.isEmpty();
        if (enableResetButton) {
            if (mPasswordResetInterface == null) {
                sLog.i("Engine service not connected - password reset request not sent");
                return false;
            }
            sLog.i("Send password reset request to CommPortal for: " + phoneOrEmail);
            AnalyticsAgent.logEvent("Password reset request");
            mPasswordResetInterface.requestPasswordResetEmail(phoneOrEmail, this);
            // The loading state is undone by hideLoadingDialog in whichever callback answers the
            // request.
            showLoadingDialog();
        } else {
            // Show alert about missing phone or email number
            if (mBrandingUtils.isEmailLoginAllowed()) {
                // Reuses the failure callback, so a missing entry goes through the same dialog
                // path as a failed request; the message wording depends on whether email is
                // accepted.
                handlePasswordResetEmailRequestFailure(
                        R.string.reset_password_via_email_missing_information_title,
                        R.string.reset_password_via_email_no_number_or_email_message);
            } else {
                handlePasswordResetEmailRequestFailure(
                        R.string.reset_password_via_email_missing_information_title,
                        R.string.reset_password_via_email_no_number_message);
            }
        }
        return enableResetButton;
    }

    /**
     * Hides the loading state before showing the success dialog, so the field and button are
     * enabled again under it.
     */
    @Override public void handlePasswordResetEmailRequestSuccess() {
        runOnUiThread(() -> {
            sLog.d("Show request password reset email success");
            hideLoadingDialog();
            RequestPasswordResetEmailSuccessDialog success =
                    RequestPasswordResetEmailSuccessDialog.newInstance();
            success.show(getSupportFragmentManager(), "reqpassresetemailsuccess");
        });
    }

    /**
     * Displays a failure dialog with the given title and message.
     *
     * @param titleRes The resource identifier for the title
     * @param messageRes The resource identifier for the message
     */
    @Override
    public void handlePasswordResetEmailRequestFailure(int titleRes, int messageRes) {

        // Dialogs and view state must be touched on the main thread, hence the runOnUiThread
        // wrapper.
        runOnUiThread(() -> {
            sLog.d("Show request password reset email failure");

            hideLoadingDialog();
            RequestPasswordResetEmailFailureDialog failure =
                    RequestPasswordResetEmailFailureDialog.newInstance(titleRes, messageRes);
            failure.show(getSupportFragmentManager(), "reqpassresetemailfailed");
        });
    }

    /**
     * Disables the entry field and the button while a request is pending, so neither can start a
     * second request.
     */
    private void lockUI(boolean locked) {
        sLog.d("lockUI ", locked);
        mPhoneOrEmail.setEnabled(!locked);
        mResetPasswordButton.setEnabled(!locked);
    }

    private void showLoadingDialog() {
        lockUI(true);
        // Dialog id 20 is shared with hideLoadingDialog and onDestroy; all three must use the same
        // id.
        showDialog(20);
    }

    private void hideLoadingDialog() {
        lockUI(false);
        removeDialog(20);
    }

    //
    // Connection to the Engine
    //
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            sLog.i("onServiceConnected: ", className, ", ", service);

            // The cast expects the service's binder to implement LocalBinderInterface; any other
            // binder type throws ClassCastException here.
            LocalBinderInterface binder = (LocalBinderInterface) service;
            mPasswordResetInterface = binder.getPasswordResetInterface();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            sLog.i("onServiceDisconnected: ", className);

            mPasswordResetInterface = null;
        }
    };

    @Override
    protected void onDestroy() {
        if (mBound) {
            sLog.d("unbinding service");
            unbindService(mConnection);
        }
        // Removes a loading dialog that may still be open when the activity goes away.
        removeDialog(20);
        // Called by hand because unbindService does not itself trigger onServiceDisconnected; this
        // clears mPasswordResetInterface.
        mConnection.onServiceDisconnected(null);

        super.onDestroy();
    }
}
