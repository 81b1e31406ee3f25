package com.cysadex.engine;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.callmanager.frontend.BCMFragment;
import com.cysadex.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the unconditional call forwarding update. Only the fields set by setBCMData are sent, so
 * a null field is left out of the post rather than sent as null.
 */
class SISendSubscriberUCF extends ServiceIndicationToSend
{
  private static final Logger sLog = new Logger(SISendSubscriberUCF.class);

  private String mForwardingNumber;
  private Boolean mEnabled;

  public SISendSubscriberUCF()
  {
    super(DatatypesToSend.UCF);
  }

  @Override
  protected String getInnerPostData()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("{");

    // With number "123" and enabled true this gives {"Number":"123","Enabled":true}. With only one
    // of them set, only that field is sent. With neither set, the body is just {}.
    if (mForwardingNumber == null || mEnabled == null)
    {
      // We want to send one data point to the server.
      if (mForwardingNumber != null)
      {
        addNumberString(builder);
      }
      else if (mEnabled != null)
      {
        addEnabledString(builder);
      }
    }
    else
    {
      addNumberString(builder);
      builder.append(",");
      addEnabledString(builder);
    }

    builder.append("}");
    return builder.toString();
  }

  private void addEnabledString(StringBuilder builder)
  {
    builder.append("\"Enabled\":");
    // The Boolean is appended as a bare true or false, which is a valid JSON literal.
    builder.append(mEnabled);
  }

  private void addNumberString(StringBuilder builder)
  {
    builder.append("\"Number\":");
    // Quote and escape the number so it can't break the JSON structure
    builder.append(JSONObject.quote(mForwardingNumber));
  }

  /**
   * Enabled is true only for RING_FORWARD. A null action leaves Enabled out of the post. Returns
   * false when there is no forwarding number and the action is missing, DEFAULT or DND.
   */
  public boolean setBCMData(ChangeBCMData proposedBCM)
  {
    if (proposedBCM.action != null)
    {
      mEnabled = (proposedBCM.action == BCMFragment.BCMRadioButton.RING_FORWARD);
    }
    else
    {
      mEnabled = null;
    }

    mForwardingNumber = proposedBCM.forwardingNumber;

    // Nothing needs sending if there is no forwarding number and the action is missing, Default or DND.
    return (!(proposedBCM.action == null || proposedBCM.action == BCMFragment.BCMRadioButton.DEFAULT || proposedBCM.action == BCMFragment.BCMRadioButton.DND)
            || mForwardingNumber != null);
  }

  /**
   * Process an error response text from the server, giving an indication of what went wrong and / or what to do about it.
   */
  public static void processErrorResponse(Context context, JSONObject error)
  {
    try
    {
      // Reach into the JSON to extract the error message content. We don't do much validation of the JSON content here other than
      // assuming that it will follow the following syntax (if this isn't the case, we will just lob an exception which will be caught
      // by the try ... catch below).
      // {"data":[{"items":[],"updateErrors":[{"item":"Subscriber","resultDetail":"<detail>","field":"Number","value":"<number>",
      // "type":"invalidValue"}],"complete":true}]}
      JSONObject errorData = error.getJSONArray("data").getJSONObject(0).getJSONArray("updateErrors").getJSONObject(0);
      String type = errorData.optString("type");
      String field = errorData.optString("field");
      if ("invalidValue".equals(type) && "Number".equals(field))
      {
        // The detail is only logged. The broadcast carries no extras, so receivers learn only that
        // the number was rejected.
        String resultDetail = errorData.optString("resultDetail");
        if (resultDetail != null)
        {
          resultDetail = resultDetail.replace("\\n", "\n");  // The text received has the "\n"s literally in the text (instead of being a single newline character).
                                                             // Convert them to actual newline characters so they appear properly on the UI.
        }
        sLog.i("Server complained about the forwarding number: ", resultDetail);
        Intent intent = new Intent("com.cysadex.cp.Gamma.FORWARDING_NUMBER_REJECTED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
      }
      else
      {
        // Errors other than an invalid Number value are logged but not broadcast.
        sLog.e("Unexpected error we don't know how to handle ", error);
      }
    }
    catch (JSONException e)
    {
      sLog.w("Unexpected error processing UCF error response");
    }

  }
}
