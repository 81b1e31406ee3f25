/*
 * Loads the bundled sample voicemail JSON asset and feeds it through the inherited SIMessages
 * parsing as if a server had returned it. loadJSONFromAsset reads the whole asset into a string,
 * and createSampleVoicemails splits it into the "objectIdentity" object and the "data" payload
 * before calling processGetData. Parse errors are logged rather than thrown.
 */
package com.cysadex.engine;

import com.cysadex.log.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SampleVoicemailCreator extends SIMessages {

    private static final Logger sLog = new Logger(SampleVoicemailCreator.class);

      /**
       * Passes every argument straight to SIMessages, which supplies mContext and processGetData.
       */
      SampleVoicemailCreator(String number,
                           EngineContextInterface context,
                           long account,
            String sessionID,
                          SIAccountSettings accountSettings) {
        super (number, context, account, sessionID, accountSettings);
    }

    public void createSampleVoicemails() {
        try {
            // A missing "objectIdentity" throws JSONException, caught at the outer handler, so
            // nothing reaches processGetData.
            JSONObject jsonObject = new JSONObject(loadJSONFromAsset());
            JSONObject objIdentity = jsonObject.getJSONObject("objectIdentity");
            // Starts empty so that, if "data" is neither an object nor an array, processGetData
            // still runs with an empty object.
            JSONObject dataObject = new JSONObject();
            try {
                // Data held as an object.
                dataObject = jsonObject.getJSONObject("data");
            } catch (JSONException ex1) {
                try {
                    // Data held as an array: wrap it in an object.
                    dataObject.put("array", jsonObject.getJSONArray("data"));
                } catch (JSONException ex2) {
                    sLog.e("Error in loading JSON data: ", ex2.toString());
                }
            }

            processGetData(dataObject, objIdentity, true);
            sLog.i("success");

        } catch (JSONException ex) {
            sLog.e(ex.toString());
        }
    }

    public String loadJSONFromAsset() {
        String json = null;
        try {
            try (InputStream is = mContext.getAssets().open("samples/voicemails.json")) {
                int size = is.available();
                byte[] buffer = new byte[size];
                // A compressed asset can return fewer bytes per read, so read until the buffer is full.
                new DataInputStream(is).readFully(buffer);
                json = new String(buffer, "UTF-8");
            }
        } catch (IOException ex) {
            sLog.e("Error in loading JSON file: ", ex.toString());
        }
        sLog.i("Loaded file");
        // Null when the asset could not be opened or read.
        return json;
    }
}
