package com.cysadex.engine;

import com.cysadex.log.Logger;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Miracle Authentication-based request support.
 */
class TokenRequestHandler extends RequestHandler {
    private static final Logger sLog = new Logger(TokenRequestHandler.class);
    /**
     * Holds the Encrypted value from the last OK response; left unchanged when parsing fails.
     */
    String mToken;

    /**
     * Constructor.
     *
     * @param session        A back-pointer to the request's session
     * @param client         The HTTP client which is used to perform the request
     * @param requestKey     The request name, used for logging
     */
    TokenRequestHandler(CommPortalSession session,
                        HttpClient client,
                        String requestKey) {
        super(session, client, requestKey);
    }

    @Override
    public void handleOKResponse(HttpEntity httpResponseEntity)
            throws IOException, JSONException {
        String response = EntityUtils.toString(httpResponseEntity);
        // Expects {"token":{"Encrypted":...}}. A missing object or field throws JSONException,
        // which is logged without the body and rethrown.
        try {
            JSONObject json = new JSONObject(response);
            JSONObject tokenObject = json.getJSONObject("token");
            mToken = tokenObject.getString("Encrypted");
        } catch (JSONException jsonE) {
            // The response may carry the token, so don't log its contents
            sLog.e("Failed to parse JSON.  Exception: " + jsonE);
            throw jsonE;
        }
    }
}
