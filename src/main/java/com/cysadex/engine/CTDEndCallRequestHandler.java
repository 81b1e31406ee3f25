package com.cysadex.engine;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request handler for ending Call To Designated calls.
 */
class CTDEndCallRequestHandler extends RequestHandler {

    /**
     * Construct a CTDEndCall request handler.
     * @param session The CommPortalSession.
     * @param httpClient The http client to connect with.
     * @param baseUrl The base url of the server.
     */
    CTDEndCallRequestHandler(CommPortalSession session,
                             HttpClient httpClient,
                             String baseUrl) {
        super(session, httpClient, baseUrl);
    }

    /**
     * Deal with the response from the server.  This logs whether ending the call failed,
     * and why.
     * @throws IOException
     */
    @Override
    public void handleOKResponse(HttpEntity entity) throws IOException, JSONException {
        // A body that is not a JSON object, or lacks objectType, throws JSONException to the
        // caller.
        final String jsonContents = EntityUtils.toString(entity);
        final JSONObject jsonObject = new JSONObject(jsonContents);

        mLog.d("Got OK response for CTD end call with data: ", jsonObject);
        String objectType = jsonObject.getString("objectType");
        if ("ErrorValue".equals(objectType)) {
            mLog.i("error ending call");
            // The error code for an ErrorValue is carried in the "operation" field.
            String error = jsonObject.getString("operation");
            // noSuchCall means the call is already gone, so it is logged at debug level only. No
            // error status is broadcast from this handler.
            if ("noSuchCall".equals(error)) {
                mLog.d("call already ended");
            } else {
                mLog.w("call not ended reason: ", error);
            }
        }
    }
}
