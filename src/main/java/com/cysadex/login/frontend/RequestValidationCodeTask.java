/*
 * Sends an empty-body POST to the branding's OTP login URL extended by the number and "code", on a
 * background thread. The HTTP status is then passed to a subclass's onResponseReceived on the main
 * thread. doInBackground records the number in mE164Number and, on HTTP 200, stores the
 * X-SAS-HTTP-Branch-ID response header in mSasHeader, so a subclass can read both when the
 * response arrives.
 */
package com.cysadex.login.frontend;

import android.net.Uri;
import android.os.AsyncTask;

import com.cysadex.common.BrandingUtils;
import com.cysadex.log.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.koin.java.KoinJavaComponent;

/**
 * Base class for tasks that POST a request for an OTP validation code for a number.
 */
abstract class RequestValidationCodeTask extends AsyncTask<String, Void, Integer> {
    private static final Logger sLog = new Logger(RequestValidationCodeTask.class);
    protected final BrandingUtils mBrandingUtils = KoinJavaComponent.get(BrandingUtils.class);
    /**
     * Set from the first execute argument; any further arguments are not used.
     */
    protected String mE164Number;
    protected String mSasHeader = "";

    protected Integer doInBackground(String... e164Number) {
        mE164Number = e164Number[0];
        Uri.Builder validationCodeURLBuilder = Uri.parse(mBrandingUtils.getOtpLoginURL()).buildUpon();
        // Example: a number of +441234567890 is appended as the segment %2B441234567890, because
        // appendPath percent-encodes the plus sign, followed by the segment "code".
        validationCodeURLBuilder.appendPath(mE164Number).appendPath("code");
        String validationCodeURL = validationCodeURLBuilder.build().toString();
        sLog.i("Sending POST to: ", validationCodeURL);
        HttpURLConnection urlConnection = null;
        // Stays 0 when opening the connection or reading the response throws IOException, so
        // subclasses see 0 for a network failure instead of an HTTP code.
        int statusCode = 0;
        try {
            URL url = new URL(validationCodeURL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            // Only the connect timeout is set; reading the response uses the connection's default
            // timeout.
            urlConnection.setConnectTimeout(OtpLoginActivity.OTP_REQUEST_TIMEOUT);
            statusCode = urlConnection.getResponseCode();
            sLog.i("Got HTTP response code: ", statusCode);
            if (statusCode == HttpURLConnection.HTTP_OK) {
                // getHeaderField returns null when the header is absent, which replaces the
                // empty-string default.
                mSasHeader = urlConnection.getHeaderField("X-SAS-HTTP-Branch-ID");
                sLog.d("X-SAS-HTTP-Branch-ID", ": ", mSasHeader);
            }
        } catch (IOException e) {
            sLog.exception("IOException", e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return statusCode;
    }

    /**
     * Runs on the main thread once doInBackground returns, so onResponseReceived may update the
     * UI.
     */
    protected void onPostExecute(Integer statusCode) {
        onResponseReceived(statusCode);
    }

    public abstract void onResponseReceived(Integer statusCode);
}
