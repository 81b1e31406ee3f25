/*
 * Sends a password-reset email request on a background thread, without the CommPortalSession
 * request machinery. It builds a login URL from branding settings, posts it together with the
 * user's phone number or email as a URL-encoded form to that URL plus "passwordreset", and reports
 * the outcome to the callback. Any status other than 200, and any IOException, goes to the failure
 * callback with the same two string resources. The callback is invoked from doInBackground, so it
 * runs on the worker thread rather than the UI thread.
 */
package com.cysadex.engine;

import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Utils;
import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.login.RequestPasswordResetEmailCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.koin.java.KoinJavaComponent;

public class RequestPasswordResetEmailTask extends AsyncTask
{
    /**
     * Supplies the HTTP client factory and the User-Agent string for the request.
     */
    final EngineContext mContext;
    final RequestPasswordResetEmailCallback mCallback;
    /**
     * Sent to the server as the "sub" form field.
     */
    final String mPhoneOrEmail;
    private static final Logger sLog = new Logger(RequestPasswordResetEmailTask.class);

    private final BrandingUtils mBrandingUtils = KoinJavaComponent.get(BrandingUtils.class);

    RequestPasswordResetEmailTask(@NonNull EngineContext context, @NonNull RequestPasswordResetEmailCallback callback, @NonNull String phoneOrEmail)
    {
        sLog.d("RequestPasswordResetEmailTask constructor");
        mContext = context;
        mCallback = callback;
        mPhoneOrEmail = phoneOrEmail;
    }

    @Override
    protected Object doInBackground(Object... params)
    {
        sLog.i("Requesting password reset email");

        // The scheme follows the branding SSL flag, so the reset request and the login URL it
        // advertises use the same protocol.
        String protocol = mBrandingUtils.useCommPortalOverSSL() ? "https" : "http";
        String host = mBrandingUtils.getCommPortalHost();
        String customization = mBrandingUtils.getCommPortalCustomization();

        Uri.Builder loginUrlBuilder = new Uri.Builder().scheme(protocol).authority(host);
        if (customization != null && !customization.isEmpty())
        {
            loginUrlBuilder.appendPath(customization);
        }

        String loginUrl = loginUrlBuilder.build().toString();
        sLog.i("Request password reset for username (", mPhoneOrEmail, ") with loginUrl: " + loginUrl);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("sub", mPhoneOrEmail));
        nameValuePairs.add(new BasicNameValuePair("loginUrl", loginUrl));

        // The password reset URL is the login URL with "passwordreset" appended
        String passwordResetUrl = loginUrlBuilder.appendPath("passwordreset").build().toString();

        HttpPost httpPost = new HttpPost(passwordResetUrl);
        // Matches the UrlEncodedFormEntity set below, so the server parses the body as form
        // fields.
        httpPost.setHeader("Content-type", "application/x-www-form-urlencoded");
        httpPost.setHeader("User-Agent", Utils.getUAString(mContext));

        try
        {
            HttpEntity formEntity = new UrlEncodedFormEntity(nameValuePairs);
            httpPost.setEntity(formEntity);
            // A fresh client is created for each request rather than reusing a session's client.
            HttpClient client = mContext.createHttpClient();
            HttpResponse response = client.execute(httpPost);

            int response_code = response.getStatusLine().getStatusCode();

            // Only exactly 200 counts as success; redirects and other 2xx codes are reported as
            // failures.
            if (response_code != HttpStatus.SC_OK)
            {
                sLog.w("Password reset email request response code ", response_code);
                mCallback.handlePasswordResetEmailRequestFailure(R.string.reset_password_via_email_failed_title, R.string.reset_password_via_email_failed_message);
            }
            else
            {
                sLog.d("Password reset email request response code ", HttpStatus.SC_OK);
                mCallback.handlePasswordResetEmailRequestSuccess();
            }
        }
        catch (IOException e)
        {
            sLog.exception("Password reset email request failed", e);
            mCallback.handlePasswordResetEmailRequestFailure(R.string.reset_password_via_email_failed_title, R.string.reset_password_via_email_failed_message);
        }
        // The task yields no result; outcomes are delivered only through the callback.
        return null;
    }
}
