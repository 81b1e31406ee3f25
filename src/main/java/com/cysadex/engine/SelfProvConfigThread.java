/*
 * Fetches self-provisioning parameters from the branded CommPortal host on a background thread.
 * SelfProvisioningInterfaceImpl creates one per request and starts it. run sends a single HTTPS
 * GET and parses the JSON body into a SelfProvConfig. It then calls exactly one callback method on
 * this thread, not the caller's: success, error response, unable to contact server, or invalid
 * data. After a handled result it logs the outcome string as an analytics event.
 */
package com.cysadex.engine;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Utils;
import com.cysadex.log.Logger;
import com.cysadex.login.SelfProvConfigCallback;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

public class SelfProvConfigThread extends Thread {
    private static final Logger sLog = new Logger(SelfProvConfigThread.class);

    /**
     * Resolved from Koin when the thread object is built, and supplies the host and customization
     * for the URL.
     */
    private final BrandingUtils mBrandingUtils = KoinJavaComponent.get(BrandingUtils.class);
    final EngineContext mContext;
    final SelfProvConfigCallback mCallback;

    private static final String SECRET_KEY = "YOUR_SECRET_KEY";

    SelfProvConfigThread(EngineContext context, SelfProvConfigCallback callback) {
        sLog.d("SelfProvConfigThread constructor");
        mContext = context;
        mCallback = callback;
    }

    /**
     * Immutable result handed to handleSelfProvConfigSuccess, holding the token and the two flags
     * read from the response.
     */
    public static class SelfProvConfig {
        public SelfProvConfig(String aToken, boolean indpinpassword, boolean createsub) {
            mToken = aToken;
            mIndPinPassword = indpinpassword;
            mCreateSub = createsub;
        }

        public final String mToken;
        public final boolean mIndPinPassword;
        public final boolean mCreateSub;
    }

    @Override
    public void run() {
        String outcome = null;

        sLog.d("Making request for self prov parameters");

        String requestString =
                "https://" +
                        mBrandingUtils.getCommPortalHost() + "/" +
                        mBrandingUtils.getCommPortalCustomization() +
                        "/auto_prov/get_params?secret_key=" +
                        SECRET_KEY;

        HttpGet getRequest = new HttpGet(requestString);
        // Sends the app's user-agent string, built from the engine context.
        getRequest.setHeader("User-Agent", Utils.getUAString(mContext));

        try {
            // A fresh client from the engine context is used for each request.
            HttpResponse response = mContext.createHttpClient().execute(getRequest);
            int responseCode = response.getStatusLine().getStatusCode();
            // Any status other than 200 is an error, for example 500. This reports the error
            // callback with outcome "Server error response code: 500", and the body is never read.
            if (responseCode != HttpStatus.SC_OK) {
                sLog.w("Self prov response code ", responseCode);
                mCallback.handleSelfProvConfigErrorResponse();
                outcome = "Server error response code: " + responseCode;
            }
            else {
                sLog.d("Self prov response code ", HttpStatus.SC_OK);
                HttpEntity entity = response.getEntity();

                // If a field is missing or has the wrong type, parseEntity throws. The failure is
                // reported as invalid data, and the success callback is not called.
                SelfProvConfig config = parseEntity(EntityUtils.toString(entity));
                mCallback.handleSelfProvConfigSuccess(config);
                outcome = "Success";
            }
        } catch (ClientProtocolException e) {
            sLog.exception("Self prov config is only available using https", e);
            mCallback.handleSelfProvConfigUnableToContactServer();
            outcome = "HTTP not supported";
        } catch (IOException e) {
            sLog.exception("Error connecting to EAS for self prov config", e);
            mCallback.handleSelfProvConfigUnableToContactServer();
            outcome = "Could not contact server";
        } catch (JSONException e) {
            sLog.exception("Invalid JSON supplied by EAS for self prov config", e);
            mCallback.handleSelfProvConfigInvalidData();
            outcome = "Invalid data";
        }

        //Report the outcome
        AnalyticsAgent.logEvent("Self prov complete",
                "State",
                outcome);

    }

    /**
     * Needs all three keys, "token", "indpinpassword" and "createsub". The getters throw
     * JSONException if any one is missing.
     */
    private SelfProvConfigThread.SelfProvConfig parseEntity(String response) throws JSONException {
        // The response holds a token, so it is not logged
        sLog.d("parseEntity");
        JSONObject aJSON = new JSONObject(response);
        return new SelfProvConfigThread.SelfProvConfig(aJSON.getString("token"),
                aJSON.getBoolean("indpinpassword"),
                aJSON.getBoolean("createsub"));
    }
}
