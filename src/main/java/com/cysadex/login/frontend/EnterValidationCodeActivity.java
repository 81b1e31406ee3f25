/*
 * Lets the user enter the six-character code sent by SMS and exchanges it with the OTP login
 * server for account credentials. submitCode() checks the length and starts
 * SendValidationCodeTask, which sends the code off the UI thread. Its onPostExecute then takes one
 * of three paths: it opens ValidationSuccessActivity with the returned id and password; or it
 * counts a 403, opening ValidationFailedActivity on the third; or it passes any other result to
 * requestFailed. The resend button runs ReRequestValidationCodeTask, whose successful reply
 * replaces the trail id sent with later codes. The attempt count survives configuration changes
 * through the saved instance state.
 */
package com.cysadex.login.frontend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.ToastDisplayer;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.util.CloseableUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

public class EnterValidationCodeActivity extends OtpLoginActivity {
    /**
     * Fetched from the Koin container when the activity is constructed; supplies the logo drawing
     * here and the login URL and domain in the task.
     */
    private final BrandingUtils mBrandingUtils = KoinJavaComponent.get(BrandingUtils.class);
    private ToastDisplayer mToastDisplayer;
    private EditText mCode;
    private Button mContinueButton;
    private Button mSendValidationSmsAgainButton;
    /**
     * Shown in the hint and forwarded as both user name and mailbox number on success, while
     * mE164Number is what goes into the request URL.
     */
    private String mNumber;
    private String mE164Number;
    /**
     * Sent in the SAS header with each code; replaced after a successful resend.
     */
    private String mSasTrailId;

    /**
     * Counts only 403 replies; codes rejected locally for their length never reach the server and
     * are not counted.
     */
    private int mAttempts;
    private final  static String ATTEMPTS_SAVED_STATE = "AttemptsSavedState";
    private final static int MAX_ATTEMPTS = 3;
    private final static int CODE_LENGTH = 6;

    /**
     * Header under which the trail id accompanies the submitted code.
     */
    public final static String SAS_HEADER_TITLE = "X-SAS-HTTP-Branch-ID";

    private static final Logger sLog = new Logger(EnterValidationCodeActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_validation_code_activity);

        Toolbar toolbar = findViewById(R.id.enter_validation_login_toolbar);
        ImageView backArrow = findViewById(R.id.enter_validation_login_toolbar_back);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);

        backArrow.setOnClickListener(v -> onBackPressed());

        // Do not reset the number of attempt if result of the configuration changes.
        if (savedInstanceState != null) {
            mAttempts = savedInstanceState.getInt(ATTEMPTS_SAVED_STATE);

            sLog.d("Got the number of times the user has already attempted to enter a valid code from the saved instance state: ", mAttempts);
        }

        mToastDisplayer = new ToastDisplayer(this);

        Intent intent = getIntent();
        // Extras come from the launching intent; getStringExtra yields null for any that is
        // missing.
        mNumber = intent.getStringExtra("user_name");
        mE164Number = intent.getStringExtra("e164_number");
        mSasTrailId = intent.getStringExtra("sas_header");
        sLog.d("Got extras, number: ", mNumber, " E164 number: ", mE164Number,
                " SasTrailId: ", mSasTrailId);

        TextView hint = findViewById(R.id.enter_validation_code_hint);
        hint.setText(getString(R.string.enter_validation_code_hint, mNumber));

        mCode = findViewById(R.id.code_entry_box);
        mContinueButton = findViewById(R.id.continueButton);
        mContinueButton.setOnClickListener(mContinueButtonListener);
        mSendValidationSmsAgainButton = findViewById(R.id.sendValidationSmsAgainButton);
        mSendValidationSmsAgainButton.setOnClickListener(mSendValidationSmsAgainListener);

        // The && short-circuits, so submitCode runs only for the Send action. Returning its result
        // tells the editor whether the action was consumed, so a too-short code leaves the action
        // to default handling.
        mCode.setOnEditorActionListener((v, actionId, event) ->
                (actionId == EditorInfo.IME_ACTION_SEND) && submitCode());

        ImageView serviceProviderLogo = findViewById(R.id.service_provider_logo);
        mBrandingUtils.drawServiceProviderLogo(serviceProviderLogo, getWindowManager());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        sLog.d("Saving the number of times the user has already " +
                "attempted to enter a valid code to the saved instance state: " + mAttempts);

        // Saved so a rotation does not hand the user a fresh set of attempts.
        savedInstanceState.putInt(ATTEMPTS_SAVED_STATE, mAttempts);
        super.onSaveInstanceState(savedInstanceState);
    }

    private final View.OnClickListener mContinueButtonListener = v -> submitCode();

    private final View.OnClickListener mSendValidationSmsAgainListener = v -> {
        sLog.user("Send Validation SMS Again button click");
        // Dismissed again in onResponseReceived, whatever the response.
        mProgressDialog.show();
        // execute() must be called from the UI thread
        new ReRequestValidationCodeTask().execute(mE164Number);
    };

    private class ReRequestValidationCodeTask extends RequestValidationCodeTask {
        @Override
        public void onResponseReceived(Integer response) {
            EnterValidationCodeActivity.sLog.i("Got response to POST request: ", response);
            mProgressDialog.dismiss();
            if (response == HttpURLConnection.HTTP_OK) {
                // If the response is 200 - OK, then Bifrost is sending another SMS...
                mSasTrailId = mSasHeader;

                mToastDisplayer.showToast(R.string.sending_validation_sms_again, Toast.LENGTH_SHORT);
            } else {
                requestFailed(response);
            }
        }
    }

    /**
     * Returns true only when a request was started. Trimming happens before counting, so " 123456
     * " passes, while 5 or 7 characters show the invalid-code dialog. Only the length is checked,
     * not whether the characters are digits.
     */
    private boolean submitCode() {
        String code = mCode.getText().toString().trim();
        final int length = code.length();
        if (length == CODE_LENGTH) {
            sLog.user("Submitted code:", code);
            mProgressDialog.show();
            // execute() must be called from the UI thread
            new SendValidationCodeTask().execute(mE164Number, code, mSasTrailId);

            return true;
        } else {
            showInvalidCodeDialog();
        }

        return false;
    }

    protected void showInvalidCodeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.otp_invalid_code_title);
        builder.setIcon(R.drawable.alert_dialog_icon);
        builder.setMessage(R.string.otp_invalid_code);
        builder.setPositiveButton(R.string.global_OK, (dialog, which) ->
                sLog.user("Invalid code dialog dismissed"));

        builder.create().show();
    }

    /**
     * Takes three strings in order: E.164 number, code, trail id. Its sLog, mBrandingUtils and
     * mCode shadow the activity's fields, so inside this class mCode is the typed code string, not
     * the EditText.
     */
    private class SendValidationCodeTask extends AsyncTask<String, Void, Integer> {
        private final Logger sLog = new Logger(SendValidationCodeTask.class);
        private final BrandingUtils mBrandingUtils = KoinJavaComponent.get(BrandingUtils.class);

        private String mFormattedNumber;
        private String mCode;
        private String mSasHeader;

        private String mAuthUsername;
        private String mPassword;

        @Override
        protected Integer doInBackground(String... args) {
            // Stays 0 if an exception occurs before the server answers; onPostExecute then sends
            // it to requestFailed like any non-200 result.
            int responseCode = 0;

            mFormattedNumber = args[0];
            mCode = args[1];
            mSasHeader = args[2];

            final String impiSegment = "impi";

            // appendPath encodes each segment, so a leading "+" in the number becomes %2B; the
            // result is the login URL followed by /number/impi.
            Uri.Builder uriBuilder = Uri.parse(mBrandingUtils.getOtpLoginURL()).buildUpon();
            uriBuilder.appendPath(mFormattedNumber)
                    .appendPath(impiSegment);
            String url = uriBuilder.build().toString();
            sLog.i("URL for PUT request: ", url);

            StringBuilder responseBody = new StringBuilder();

            JSONObject postData = new JSONObject();
            HttpURLConnection urlConnection = null;
            OutputStream outputStream = null;
            BufferedWriter writer = null;
            BufferedReader reader = null;
            try {
                // The PUT body is a JSON object with two fields: the code and the branded domain.
                postData.put("code", mCode);
                postData.put("domain", mBrandingUtils.getDomain());

                URL urlToRequest = new URL(url);
                urlConnection = (HttpURLConnection) urlToRequest.openConnection();
                urlConnection.setRequestProperty(SAS_HEADER_TITLE, mSasHeader);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("PUT");
                urlConnection.setConnectTimeout(OTP_REQUEST_TIMEOUT); // 15 seconds

                outputStream = urlConnection.getOutputStream();
                writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));

                writer.write(postData.toString());
                writer.flush();

                responseCode = urlConnection.getResponseCode();
                // The body is read only on 200; any other status is returned without reading it.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        responseBody.append(line);
                    }
                    sLog.i("Response body: ", responseBody);
                }
            } catch (JSONException e) {
                sLog.exception("Failed to turn request data into JSON", e);
            } catch (MalformedURLException e) {
                sLog.exception("Failed to build Bifrost URL", e);
            } catch (IOException e) {
                sLog.exception("IOException in processing Bifrost request", e);
            } finally {
                CloseableUtils.safeClose(writer);
                CloseableUtils.safeClose(outputStream);
                CloseableUtils.safeClose(reader);
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // getString throws if "id" or "password" is absent or the body is not JSON. The code
            // is then forced to 0, so an unusable reply never opens the success screen.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                try {
                    JSONObject json = new JSONObject(responseBody.toString());
                    mAuthUsername = json.getString("id");
                    mPassword = json.getString("password");
                    sLog.i("Auth Username: ", mAuthUsername);
                } catch (JSONException e) {
                    sLog.exception("Failed to parse Bifrost response, showing error dialog", e);
                    responseCode = 0;
                }
            }
            return responseCode;
        }

        @Override
        protected void onPostExecute(Integer response) {
            sLog.i("Response code: ", response);
            // Shown by submitCode before the task started, so it is dismissed on every outcome.
            mProgressDialog.dismiss();

            if (response == HttpURLConnection.HTTP_OK) {
                dismissKeyboard();

                Intent intent = new Intent(getApplicationContext(), ValidationSuccessActivity.class);
                intent.putExtra("auth_user_name", mAuthUsername);
                intent.putExtra("user_name", mNumber);
                intent.putExtra("mailboxNumber", mNumber);
                intent.putExtra("password", mPassword);
                // Clearing the task means Back from the success screen cannot return to code
                // entry.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            } else if (response == HttpURLConnection.HTTP_FORBIDDEN) {
                mAttempts++;
                // The first and second 403 go to requestFailed; the third opens the failed screen
                // and finishes this activity, so the count never passes 3.
                if (mAttempts == MAX_ATTEMPTS) {
                    dismissKeyboard();

                    Intent intent = new Intent(getApplicationContext(), ValidationFailedActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    requestFailed(response);
                }
            } else {
                requestFailed(response);
            }
        }
    }

    private void dismissKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Hides the soft keyboard only while it is taking input, before this activity finishes.
        if (manager.isAcceptingText()) {
            // If the keyboard is being shown, now is a good time to dismiss it
            sLog.i("Dismissing the keyboard.");
            manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
}
