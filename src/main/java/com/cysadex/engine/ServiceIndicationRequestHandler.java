package com.cysadex.engine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Miracle Service Indication request support.
 */
class ServiceIndicationRequestHandler extends RequestHandler {

    /**
     * Constructor.
     *
     * @param session        A back-pointer to the request's session
     * @param client         The HTTP client which is used to perform the request
     * @param requestKey     The request name, used for logging
     */
    ServiceIndicationRequestHandler(CommPortalSession session,
                                    HttpClient client,
                                    String requestKey) {
        super(session, client, requestKey);
    }

    /**
     * Parses the response "data" array and passes each SI to every owner thread, either as errors
     * or as data.
     */
    @Override
    void handleOKResponse(HttpEntity httpResponseEntity) throws IOException, VVMException, JSONException {
        String data = EntityUtils.toString(httpResponseEntity);
        JSONObject jsonData = new JSONObject(data);
        JSONArray dataArray = jsonData.getJSONArray("data");

        int len = dataArray.length();
        List<CommPortalThread> localOwners;

        // Because the owners are modifiable we take a local copy.  This will ensure that any
        // changes don't affect the list as we are using it
        synchronized (mCommPortalSession.mOwners) {
            localOwners = new ArrayList<CommPortalThread>(mCommPortalSession.mOwners);
        }
        for (int i = 0; i < len; i++) {
            JSONObject jsonResult = dataArray.getJSONObject(i);
            // The top-level SIs are not needed once taken out of the array, so release
            // them to let them be garbage collected early.
            dataArray.put(i, JSONObject.NULL);

            logSI(jsonResult);
            String siName = jsonResult.getString("dataType");
            boolean consumed = false;
            JSONArray errorsArray = null;
            // If the SI has no "errors" key, getJSONArray throws and the catch skips all error
            // handling, so the SI is delivered as data.
            try {
                // Check if the response contains an error signature
                errorsArray = jsonResult.getJSONArray("errors");
                if (errorsArray != null && errorsArray.length() > 0) {
                    mLog.e("Get errors: ", errorsArray);
                    JSONObject errorData = new JSONObject();
                    errorData.put("errors", errorsArray);
                    // errors are sent to all owners
                    for (CommPortalThread owner : localOwners) {
                        // Every owner is told about the errors even after one consumes them;
                        // consumption by any owner suppresses both processErrors and data
                        // delivery.
                        if (owner.notifyCPErrors(errorData, siName)) {
                            consumed = true;
                        }
                    }
                }
                if (!consumed) {
                    // Also reached with an empty errors array when no owner consumed it.
                    processErrors(siName, errorsArray, mSession);
                }
            } catch (JSONException e) {
                // Fallthrough
            }
            if (!consumed) {
                JSONObject jsonService = new JSONObject();
                // The data is either a JSONObject or an array of JSONObjects.
                try {
                    jsonService = jsonResult.getJSONObject("data");
                } catch (JSONException jsonE) {
                    // It's not a JSONObject, see if it's an array of JSONObjects
                    try {
                        jsonService.put("array", jsonResult.getJSONArray("data"));
                    } catch (JSONException jsonE2) {
                        mLog.e("Error in JSON, dataType: ", siName, ", data: ", jsonResult.opt("data"));
                        // Fallthrough with an empty jsonService.
                    }
                }
                // A missing objectIdentity throws out of the method, and the remaining SIs in the
                // response are not delivered.
                JSONObject objectIdentity = jsonResult.getJSONObject("objectIdentity");

                for (CommPortalThread owner : localOwners) {
                    // The last flag is true only for the final SI, e.g. index 2 of 3; with an
                    // empty data array no owner is called.
                    owner.notifyCPResponse(jsonService, siName, objectIdentity, i == (len - 1));
                }
            }
        }
    }

    /**
     * Logs the SI type and a body that is cut down or filtered for large or sensitive SIs. Throws
     * if dataType is missing.
     */
    private void logSI(JSONObject serviceIndication) throws JSONException {
        String siName = serviceIndication.getString("dataType");
        mLog.server("SI type: ", siName);

        if ("Contacts".equals(siName) || "Meta_SubscriberDevice_MetaSphere_ICM".equals(siName)) {
            // Contacts and ICM can be big SIs, so avoid logging them in the SI logger
            String serviceIndicationString = serviceIndication.toString();
            mLog.server("SI body: *** unlogged ", serviceIndicationString.length(), " chars as SI is typically big ***");
        } else if ("Msph_BusinessGroup_ChildrenList_Subscriber_AllFragments".equals(siName)) {
            // The business group children list is big, so avoid logging it entirely
            mLog.server("SI body: *** unlogged as SI is typically big ***");
        } else if ("SubscriberAllMessages".equals(siName)) {
            // Handling logging of messages differently
            StringBuilder messageOutput = new StringBuilder();
            messageOutput.append("SI messages body: [");
            // For this SI, "data" must be an array of objects or this throws.
            JSONArray messageArray = serviceIndication.getJSONArray("data");
            for (int i = 0; i < messageArray.length(); i++) {
                messageOutput.append("{");
                JSONObject json = messageArray.getJSONObject(i);
                JSONArray nameArray = json.names();
                for (int idx = 0; idx < nameArray.length(); ++idx) {
                    String name = (String) nameArray.get(idx);
                    String value = json.get(name).toString();
                    // Only log the subset of parameters that we consider non-sensitive and might
                    // be needed for debugging
                    if ("CalledNumber".equals(name) ||
                        "From".equals(name) ||
                        "Id".equals(name) ||
                        "ReadReceipt".equals(name) ||
                        "Received".equals(name) ||
                        "HasVideo".equals(name) ||
                        "Type".equals(name)) {
                        messageOutput.append(name);
                        messageOutput.append(":");
                        messageOutput.append(value);
                        messageOutput.append(",");
                    }
                }
                // Output has trailing commas, e.g. "SI messages body: [{Id:7,Type:voice,},]".
                messageOutput.append("},");
            }
            messageOutput.append("]");
            mLog.server(messageOutput.toString());
        } else {
            mLog.server("SI body: ", serviceIndication.toString());
        }
    }
}
