package com.cysadex.engine;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.common.Constants;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request handler for making Call To Designated calls.
 */
class CTDMakeCallRequestHandler extends RequestHandler {
    /**
     * Holds the callID from a successful MakeCallResponse. An ErrorValue response sets it to null,
     * and any other objectType leaves it unchanged.
     */
    String mCallId;

    /**
     * Construct a CTDMakeCall request handler.
     * @param session The CommPortalSession.
     * @param httpClient The http client to connect with.
     * @param baseUrl The base url of the server.
     */
    CTDMakeCallRequestHandler(CommPortalSession session,
            HttpClient httpClient,
            String baseUrl) {
        super(session, httpClient, baseUrl);
    }

    /**
     * Deal with the response from the server.  This will check whether the make call has failed,
     * and if so broadcast the error status.
     * @throws IOException
     */
    @Override
    public void handleOKResponse(HttpEntity entity) throws IOException, JSONException {
        final String jsonContents = EntityUtils.toString(entity);
        mLog.i("Got OK response for CTD make call with data ", jsonContents);
        final JSONObject jsonObject = new JSONObject(jsonContents);

        String objectType = jsonObject.getString("objectType");
        if (objectType != null) {
            if ("MakeCallResponse".equals(objectType)) {
                mLog.d("CTD make call succeeded");
                JSONObject callingDevice = jsonObject.getJSONObject("callingDevice");
                if (callingDevice != null) {
                    mCallId = callingDevice.getString("callID");
                    mLog.d("CTD make call ID is ", mCallId);
                }
            } else if ("ErrorValue".equals(objectType)) {
                String error = jsonObject.getString("operation");
                mCallId = null;
                mLog.d("possible CTD make call error ", error);
                // Status mapping: invalidCallingNumber → 15, invalidCalledNumber → 16, any other
                // or null error → 11.
                Intent intent = new Intent("com.cysadex.cp.Gamma.CTD_STATUS_CHANGED");
                // Carries the mailbox id so receivers can tell which account the status belongs
                // to.
                intent.putExtra("ctdaccount", mMailbox.getId());
                if (error != null && "invalidCallingNumber".equals(error)) {
                    mLog.i("user tried to ring from an invalid number");
                    intent.putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_SOURCE_NOT_VALID);
                } else if (error != null && "invalidCalledNumber".equals(error)) {
                    mLog.i("user tried to ring an invalid number");
                    intent.putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_TARGET_NOT_VALID);
                } else {
                    mLog.w("CTD make call error ", error);
                    intent.putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_CODING_ERROR);
                }
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        }
    }

    /**
     * Broadcast a CTD error status, then carry on with the normal error processing.
     */
    @Override
    void processError(HttpUriRequest request, HttpResponse response,
                      HttpEntity entity) throws IOException, VVMException, JSONException {
        mLog.d("Processing MakeCall error");
        // HTTP-level failures always broadcast status 11, without the ctdaccount extra. The
        // broadcast is sent before the base error processing, so it still goes out if that
        // processing throws.
        Intent intent = new Intent("com.cysadex.cp.Gamma.CTD_STATUS_CHANGED").putExtra("ctdstatus", Constants.EXTRA_CTD_STATUS_CODING_ERROR);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        super.processError(request, response, entity);
    }
}
