/*
 * Forces a password change while the stored expiry state says the password has expired. onCreate
 * builds a PasswordExpirationHelper and a MainTabHelper, binds the views and wires the listeners.
 * onStart closes the screen once the helper no longer reports expiry, and back only hides the task
 * while it does. The account and self-provisioning interfaces arrive in onServiceConnected, and
 * changePassword sends its request through the account one. Validation errors and server results
 * both end in onFailure or onSuccess, which post dialogs on the UI thread; onSuccess also records
 * the new change date through the helper.
 */
package com.cysadex.login.changepassword;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.cysadex.common.Constants;
import com.cysadex.common.frontend.LoggedInActivity;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccountManagementInterface;
import com.cysadex.engine.KickData;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.global.frontend.MainTabHelper;
import com.cysadex.log.Logger;
import com.cysadex.login.LoadingDialogListener;
import com.cysadex.login.LoginUtils;
import com.cysadex.login.SelfProvConfigCallback;
import com.cysadex.login.SelfProvConfigCallbackImpl;
import com.cysadex.login.SelfProvisioningInterface;
import com.cysadex.login.expiration.PasswordExpirationHelper;
import com.cysadex.login.frontend.PasswordResetActivity;
import com.cysadex.util.ChangePasswordUtils;

import java.util.Date;

/**
 * The activity is passed as the result callback to changePassword and as the listener to
 * SelfProvConfigCallbackImpl, so those calls report back through onSuccess, onFailure and the
 * loading-dialog methods below.
 */
public class ChangeExpiredPasswordActivity extends LoggedInActivity implements
                                                                    KickData.KickCallback,
                                                                    LoadingDialogListener {
    private static final Logger sLog = new Logger(ChangeExpiredPasswordActivity.class);

    /**
     * Read once in onCreate; when true, setPasswordInputs switches all three entry boxes to
     * numeric input.
     */
    private boolean mNumericPassword;
    /**
     * Set from the binder in onServiceConnected and set back to null in onServiceDisconnected;
     * changePassword sends the request through it.
     */
    private AccountManagementInterface mAccountManagementInterface;
    /**
     * Also comes from the binder, so it is still null when initUi first calls setResetPasswordLink
     * from onCreate.
     */
    private SelfProvisioningInterface mSelfProvisioningInterface;
    private SelfProvConfigCallback mSelfProvisioningCallback;

    private EditText mOldPasswordEditText;
    private EditText mNewPasswordEditText;
    private EditText mConfirmPasswordEditText;
    private Toolbar mToolbar;
    private TextView mChangeExplanationText;
    private TextView mResetPasswordLink;
    private TextView mResetAnotherDeviceLink;
    private TextView mForgottenDetailsLink;
    private TextView mForgottenDetailsText;

    private PasswordExpirationHelper mPasswordExpirationHelper;
    private MainTabHelper mMainTabHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPasswordExpirationHelper = new PasswordExpirationHelper(this);
        mMainTabHelper = new MainTabHelper(this);

        mNumericPassword = Constants.getBoolean(this, "com.cysadex.cp.Gamma.SyncPINAndPassword", false);

        setContentView(R.layout.change_password_activity);
        mToolbar = (Toolbar) findViewById(R.id.change_password_toolbar);
        mChangeExplanationText = (TextView) findViewById(R.id.change_password_text);
        mOldPasswordEditText = (EditText) findViewById(R.id.old_password_entry_box);
        mNewPasswordEditText = (EditText) findViewById(R.id.new_password_entry_box_1);
        mConfirmPasswordEditText = (EditText) findViewById(R.id.new_password_entry_box_2);
        mResetPasswordLink = (TextView)findViewById(R.id.resetAccountLink);
        mForgottenDetailsLink = findViewById(R.id.forgottenDetailsLink);
        mForgottenDetailsText = findViewById(R.id.forgottenDetailsText);
        mResetAnotherDeviceLink = (TextView)findViewById(R.id.resetAnotherDevice);

        // Created before initUi runs, because setResetPasswordLink hands this callback to
        // LoginUtils during that first call.
        mSelfProvisioningCallback = new SelfProvConfigCallbackImpl(this, this);

        sLog.i("Change password screen started");

        initUi();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Checked on every start rather than once, so coming back to this screen after the stored
        // expiry state has cleared closes it at once.
        if (!mPasswordExpirationHelper.hasPasswordExpired()) {
            finish();
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        super.onServiceConnected(componentName, iBinder);
        // super runs first so the inherited accountInterface and mailboxId are in place before
        // they are handed on to MainTabHelper.
        mMainTabHelper.onServiceConnected(componentName, iBinder, accountInterface, this.mailboxId);

        LocalBinderInterface binder = (LocalBinderInterface)iBinder;
        mAccountManagementInterface = binder.getAccountInterface();
        mSelfProvisioningInterface = binder.getSelfProvisioningInterface();
        // Runs the forgotten-password setup again now that mSelfProvisioningInterface is known;
        // the earlier call from initUi passed null.
        setResetPasswordLink();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        super.onServiceDisconnected(componentName);
        // Only the account interface is dropped here; mSelfProvisioningInterface keeps its last
        // value.
        mAccountManagementInterface = null;
    }

    @Override
    public void onBackPressed() {
        // While expired, back never leaves this screen: moveTaskToBack(true) sends the whole task
        // behind other apps, so reopening the app lands here again.
        if (mPasswordExpirationHelper.hasPasswordExpired()) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }

    private void initUi() {
        setToolbar();
        setExplanationText();
        setPasswordInputs();
        setChangePasswordButton();
        setResetPasswordLink();
        setResetAnotherDeviceLink();
    }

    private void setToolbar() {
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView logoutButton = (TextView) mToolbar.findViewById(R.id.logout_button);
        // The logout button is only made visible and wired while the password is expired;
        // otherwise it keeps the visibility set in the layout.
        if (mPasswordExpirationHelper.hasPasswordExpired()) {
            logoutButton.setVisibility(View.VISIBLE);

            logoutButton.setOnClickListener(v -> {
                mMainTabHelper.logout();
            });
        }

        // The toolbar navigation goes through onBackPressed, so the same expired rule applies to
        // it.
        mToolbar.setNavigationOnClickListener(view ->
            onBackPressed());

        mToolbar.setTitle(R.string.change_password_activity_title);
        mToolbar.setTitleTextAppearance(this, R.style.toolbar_title);
    }

    private void setExplanationText() {
        mChangeExplanationText.setText(R.string.change_password_message_expired);
    }

    private void setPasswordInputs() {
        mOldPasswordEditText.setTypeface(Typeface.DEFAULT);
        mNewPasswordEditText.setTypeface(Typeface.DEFAULT);
        mConfirmPasswordEditText.setTypeface(Typeface.DEFAULT);

        if (mNumericPassword) {
            ChangePasswordUtils.makeBoxNumeric(mOldPasswordEditText);
            ChangePasswordUtils.makeBoxNumeric(mNewPasswordEditText);
            ChangePasswordUtils.makeBoxNumeric(mConfirmPasswordEditText);
        }

        mConfirmPasswordEditText.setOnKeyListener((view, keyCode, event) -> {
            // Pressing Enter on the confirm box submits, but only on ACTION_DOWN so one key press
            // sends one request, not two, and only when the box holds text; returning true
            // consumes the key.
            if (event.getAction() == KeyEvent.ACTION_DOWN &&
                keyCode == KeyEvent.KEYCODE_ENTER &&
                mConfirmPasswordEditText.isFocused() &&
                mConfirmPasswordEditText.getText().length() != 0) {

                changePassword();
                return true;
            }
            return false;
        });
    }

    private void setChangePasswordButton() {
        Button changePasswordButton = (Button) findViewById(R.id.change_password_button);

        changePasswordButton.setOnClickListener(view ->
            changePassword());
    }

    private void setResetPasswordLink() {
        LoginUtils.handleForgotPasswordUI(this,
                mForgottenDetailsLink,
                mForgottenDetailsText,
                mResetPasswordLink,
                mSelfProvisioningInterface,
                mSelfProvisioningCallback,
                this);
        // resetAccountListener is a field initializer, so it already exists when initUi calls this
        // from onCreate.
        mResetPasswordLink.setOnClickListener(resetAccountListener);
    }

    private void setResetAnotherDeviceLink() {
        // Offers no separate reset flow; it only logs out through MainTabHelper.
        mResetAnotherDeviceLink.setOnClickListener(view ->
            mMainTabHelper.logout());
    }

    private void changePassword() {
        // checkPasswords returns a string resource id, with 0 meaning the three entries passed;
        // any other value is turned into text by getString and shown through the same dialog as a
        // server failure.
        int passwordError = ChangePasswordUtils.checkPasswords(
            mOldPasswordEditText.getText().toString(),
            mNewPasswordEditText.getText().toString(),
            mConfirmPasswordEditText.getText().toString());

        if (passwordError != 0) {
            onFailure(getString(passwordError));
            return;
        }

        String oldPassword = mOldPasswordEditText.getText().toString();
        String newPassword = mNewPasswordEditText.getText().toString();

        // The result arrives later in onSuccess or onFailure; both post their dialogs with
        // runOnUiThread, so they can be called from any thread.
        mAccountManagementInterface.changePassword(mailboxId, oldPassword, newPassword, this);
    }

    @Override
    public void onSuccess() {
        sLog.i("Password successfully changed");

        // The screen closes only when OK is pressed, not as soon as the change succeeds.
        runOnUiThread(() -> new AlertDialog.Builder(ChangeExpiredPasswordActivity.this)
                .setTitle(R.string.change_password_success_title)
                .setMessage(R.string.change_password_success)
                .setPositiveButton(R.string.global_OK,
                        (DialogInterface d, int w) -> {
                            d.dismiss();

                            ChangeExpiredPasswordActivity.this.finish();
                        })
                .show());

        // Runs right after the dialog is posted, not when OK is pressed. It stores the current
        // time as the change date and clears the aged flag, so a later hasPasswordExpired returns
        // false and onStart would finish the screen.
        mPasswordExpirationHelper.onPasswordChanged(new Date());
    }

    @Override
    public void onFailure(@Nullable String message) {
        sLog.i("Failed to change user password: ", message);

        runOnUiThread(() -> new AlertDialog.Builder(ChangeExpiredPasswordActivity.this)
                .setTitle(R.string.change_password_success_title)
                .setMessage(message)
                .setPositiveButton(R.string.global_OK,
                        (DialogInterface d, int w) ->
                            d.dismiss())
                .show());
    }

    @Override
    public void showLoadingDialog() {
        // Show and hide use the same dialog id, so removeDialog removes exactly the dialog that
        // showDialog created.
        showDialog(20);
    }

    @Override
    public void hideLoadingDialog() {
        removeDialog(20);
    }

    private final View.OnClickListener resetAccountListener = view -> {
        sLog.i("Password reset click.");
        startActivity(new Intent(getApplicationContext(), PasswordResetActivity.class));
    };
}
