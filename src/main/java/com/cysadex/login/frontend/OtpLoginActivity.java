/*
 * Collects a phone number for one-time-password login and asks the server to send a validation
 * code. The number is read from the entry box on the keyboard send action or the send button and
 * checked for length. Once every permission is held, it is formatted as E.164 without the plus and
 * posted by InitialRequestValidationCodeTask while a spinner shows. An HTTP 200 reply opens
 * EnterValidationCodeActivity with the number, the E.164 form and the SAS header, and any other
 * code becomes an error dialog. onDestroy dismisses open dialogs, and onResume prompts to give up
 * the default SMS app role while logged out.
 */
package com.cysadex.login.frontend;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.MailboxId;
import com.cysadex.common.SmsAppUtils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;
import com.cysadex.login.LoginUtils;
import com.cysadex.permissions.PermissionsHelper;

import org.koin.java.KoinJavaComponent;

import java.net.HttpURLConnection;

/**
 * Activity that is shown when the user is using the OTP login mechanism, for collecting
 * the mailbox ID prior to sending the validation code.
 */
public class OtpLoginActivity extends StartLoginActivity {

    private static final Logger sLog = new Logger(OtpLoginActivity.class);

    public static final int OTP_REQUEST_TIMEOUT = 15000;

    /**
     * Extra keys under which the SAS header and E.164 number are passed to
     * EnterValidationCodeActivity.
     */
    public static final String EXTRA_SAS_HEADER = "sas_header";
    public static final String EXTRA_E164_NUMBER = "e164_number";

    protected final BrandingUtils mBrandingUtils = KoinJavaComponent.get(BrandingUtils.class);
    /**
     * Built at construction with this activity in both roles; it is checked before every request
     * and driven again in onRequestPermissionsResult.
     */
    private final PermissionsHelper mPermissionsHelper = new PermissionsHelper(this, this);

    protected ProgressDialog mProgressDialog;
    private AlertDialog mErrorDialog;
    /**
     * Lock shared by showErrorDialog, which replaces mErrorDialog, and onDestroy, which dismisses
     * it.
     */
    private final Object mErrorDialogLock = new Object();

    /**
     * Trimmed text of the entry box, refreshed by getNumberFromUserField before each check; null
     * until the first send attempt.
     */
    private String mNumber;
    private Button mSendValidationSmsButton;
    private EditText mNumberEditText;

    @BindView(R.id.otp_login_toolbar_back)
    ImageView buttonBack;

    @BindView(R.id.otp_login_toolbar)
    Toolbar toolbar;

    public OtpLoginActivity() {
        super(Type.LANDING_PAGE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.otp_login_activity);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        buttonBack.setOnClickListener(v -> onBackPressed());

        mSendValidationSmsButton = (Button)findViewById(R.id.sendValidationSmsButton);
        mNumberEditText = (EditText) findViewById(R.id.number_entry_box);
        ((TextView) findViewById(R.id.otp_login_entry_hint)).setText(
                getApplicationContext().getString(R.string.otp_login_hint,
                        getApplicationContext().getString(R.string.BRAND_NAME_LONG)));
        // The spinner can't be dismissed by an outside tap. It stays up until onResponseReceived
        // or onDestroy dismisses it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(this.getString(R.string.please_wait));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        ImageView serviceProviderLogo = (ImageView) findViewById(R.id.service_provider_logo);

        // The logo is drawn using the window manager, which drawServiceProviderLogo receives along
        // with the view.
        mBrandingUtils.drawServiceProviderLogo(serviceProviderLogo, getWindowManager());

        // The number is re-read on any editor action. A request or permission prompt follows only
        // for IME_ACTION_SEND with a non-empty, valid-length number. True is returned only when
        // the request is sent; after a permission prompt false is returned, so the keyboard's
        // default handling still runs.
        mNumberEditText.setOnEditorActionListener((v, actionId, event) -> {
            getNumberFromUserField();

            // The length check shows its own dialog when it fails, so it comes last. An empty
            // number or another action never shows that dialog.
            if ((actionId == EditorInfo.IME_ACTION_SEND) &&
                    mNumber.length() != 0 &&
                    !maybeShowMailboxLengthError()) {

                if (haveAllPermissions(mPermissionsHelper)) {
                    sLog.user("Pressed the Done button - sending password reset POST request");
                    requestValidationCode();
                    return true;
                }
                // Otherwise request all permissions
                requestAllPermissions(mPermissionsHelper);
            }
            return false;
        });

        mSendValidationSmsButton.setOnClickListener(mSendValidationSmsListener);

        if(OtpLoginActivity.class.equals(getClass())) {
            // Only subclasses keep the back arrow.
            hideBackArrow();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // We must not be the default messaging app when logged out; if we are,
        // ask the user to change back.
        if (!MailboxId.loggedIn(getBaseContext()) && SmsAppUtils.isDefaultMessagingApp(this)) {
            sLog.i("Currently the default SMS app, but we're logged out. Ask user to switch.");
            // ACTION_CHANGE_DEFAULT carrying the other SMS app's package asks the system to make
            // that app the default.
            final Intent switchDefault = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            switchDefault.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME,
                    SmsAppUtils.getOtherDefaultSmsApp(this));

            // Not cancelable, so OK is the only way out, and it launches the switch request. The
            // prompt returns on each resume while the condition holds.
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.switch_default_sms_app,
                            getString(R.string.BRAND_NAME_LONG)))
                    .setNeutralButton(R.string.ok, (dialog, which) -> {
                        startActivity(switchDefault);
                    }).setCancelable(false)
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        // Close the error dialog ourselves to avoid leaking its window.
        synchronized (mErrorDialogLock) {
            if (mErrorDialog != null && mErrorDialog.isShowing()) {
                sLog.i("Dismissing the error dialog");
                mErrorDialog.dismiss();
            }
        }

        // Close the progress dialog too, so its window is not leaked.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        super.onDestroy();
    }

    /**
     * The button path runs the same checks as the keyboard send action. It returns nothing, and it
     * always prompts for permissions when any are missing.
     */
    private final View.OnClickListener mSendValidationSmsListener = onClick -> {
        sLog.user("Send validation SMS click");
        getNumberFromUserField();

        if ((mNumber.length() != 0) && !maybeShowMailboxLengthError()) {
            if (haveAllPermissions(mPermissionsHelper)) {
                requestValidationCode();
            } else {
                requestAllPermissions(mPermissionsHelper);
            }
        }
    };

    private void getNumberFromUserField() {
        mNumber = mNumberEditText.getText().toString().trim();
        // LogHasher is re-salted with the number each time it is read, so the salt follows the
        // latest entry.
        LogHasher.setSalt(mNumber);
    }

    /**
     * Shows the progress dialog and requests a validation code for the entered number.
     * On success, EnterValidationCodeActivity is started.
     */
    private void requestValidationCode() {
        // The spinner shows before the task starts and is dismissed in onResponseReceived,
        // whatever the outcome.
        mProgressDialog.show();
        // For example, a formatter result of +441234567890 becomes 441234567890; a result with no
        // leading plus is returned unchanged.
        String e164Number = formatNumber(mNumber);
        new InitialRequestValidationCodeTask().execute(e164Number);
    }

    private String formatNumber(final String mailboxId) {
        CommPortalPhoneNumberUtil phoneNumberUtil = KoinJavaComponent.get(CommPortalPhoneNumberUtil.class);
        String e164Number = phoneNumberUtil.formatNumberAsE164(mailboxId);
        if (e164Number.substring(0, 1).equals("+")) {
            // Strip the leading +
            e164Number = e164Number.substring(1);
        }
        return e164Number;
    }

    /**
     * Handles the reply to the request started by requestValidationCode and forwards mE164Number
     * and mSasHeader on success.
     */
    private class InitialRequestValidationCodeTask extends RequestValidationCodeTask {

        @Override
        public void onResponseReceived(Integer responseCode) {
            sLog.d("Got response to POST request: ", responseCode);
            // Dismissed before branching, so the spinner closes on both success and failure.
            mProgressDialog.dismiss();

            // Only 200 counts as success; any other code, including other 2xx codes, goes to
            // requestFailed.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Intent intent = new Intent(getApplicationContext(),
                        EnterValidationCodeActivity.class);
                intent.putExtra("user_name", mNumber);
                intent.putExtra(EXTRA_E164_NUMBER, mE164Number);
                intent.putExtra(EXTRA_SAS_HEADER, mSasHeader);
                startActivity(intent);
            }
            else {
                sLog.d("Build and show the request failed dialog");
                requestFailed(responseCode);
            }
        }
    }

    /**
     * Maps the code to a message: 500, 429 and 400 get their own texts, 403 the incorrect-code
     * text, and anything else, for example 404, the default text.
     */
    protected void requestFailed(int responseCode) {
        // handle the error result and show an appropriate error to the user
        String errorText;
        switch (responseCode) {
            case 500:
                errorText = getString(R.string.otp_request_failed_500);
                break;
            case 429:
                errorText = getString(R.string.otp_request_failed_429);
                break;
            case 403:
                // Reported to the user as an incorrect code
                errorText = getString(R.string.otp_incorrect_code);
                break;
            case 400:
                errorText = getString(R.string.otp_request_failed_400);
                break;
            default:
                errorText = getString(R.string.otp_request_failed_default);
                break;
        }
        showErrorDialog(errorText);
    }

    private void showErrorDialog(String errorText) {
        // Prepare the dialog box
        AlertDialog.Builder editalert = new AlertDialog.Builder(this);
        editalert.setTitle(R.string.otp_request_failed);
        editalert.setIcon(R.drawable.alert_dialog_icon);
        editalert.setMessage(errorText);

        // Set an OK button
        editalert.setPositiveButton( R.string.global_OK,
                (dialog, whichButton) -> {
                        sLog.user("OTP request failed dialog dismissed");
                        // Nothing to do
        });

        // Show the dialog
        synchronized (mErrorDialogLock) {
            // Created and shown under mErrorDialogLock, the same lock onDestroy takes before
            // dismissing. Only the latest dialog is held in mErrorDialog.
            mErrorDialog = editalert.create();
            mErrorDialog.show();
        }
    }

    /**
     * Requests the error message that we should show if the user attempts to log in with a wrong
     * length number, then shows that message if appropriate.
     *
     * @return true if the number was wrong length, false otherwise.
     */
    private boolean maybeShowMailboxLengthError() {
        // A true result means the number failed isValidNumber. The dialog text then embeds the
        // length rule from getWrongPhoneNumberLengthMsg.
        boolean wrongLength = !LoginUtils.isValidNumber(this, mNumber);
        if (wrongLength) {
            String errorText = getString(R.string.login_wrong_length_message,
                                         LoginUtils.getWrongPhoneNumberLengthMsg(this));
            sLog.user("Invalid number entered (" + mNumber + "). " + errorText);
            showErrorDialog(errorText);
        }
        return wrongLength;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {

        // The result arrays are not read; the helper is asked to request whatever permission is
        // still grantable.
        mPermissionsHelper.requestPermissionIfGrantable();

    }

    @Override
    protected void updateButtonsClickableStatus(Boolean allPermissionsGranted) {
        sLog.i("Send Validation SMS button now clickable: " + allPermissionsGranted);
        // Only the button follows permission state here. The keyboard path checks permissions
        // itself and is unaffected.
        mSendValidationSmsButton.setClickable(allPermissionsGranted);
    }

    @Override
    protected void allPermissionsGranted() {
        sLog.i("All permissions have been granted. Can request a validation code");
        // The request goes out straight away, using the mNumber last read from the entry box.
        requestValidationCode();
    }

}
