/*
 * Tracks whether the subscriber may use Call Transfer. The flag starts from the stored
 * call_transfer_allowed value, read through DBUtils with a default of true. A server response then
 * overwrites it, and saveValues copies it out. If saveValues runs before processGetData, the
 * constructor's value is written back unchanged.
 */
package com.cysadex.engine;

import android.content.ContentValues;

import com.cysadex.log.Logger;
import com.cysadex.vm.common.DBUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SICallTransfer extends MailboxServiceIndication
{
  private static final Logger sLog = new Logger(SICallTransfer.class);

  // Whether the user is subscribed to Call Transfer
  private boolean mIsSubscribed;

  SICallTransfer(EngineContextInterface engineContext,
                          long mailboxId,
                          String email,
                          ContentValues cv)
  {
    super("Meta_Subscriber_CallTransfer", engineContext, mailboxId, email);

    // Store initial values from the DB
    mIsSubscribed = DBUtils.getValBool(cv, "call_transfer_allowed", true);
  }

  @Override
  public void processGetData(JSONObject responseData, JSONObject headers, boolean isCfs)
    throws JSONException
  {
    // process the data about the Call Transfer service
    sLog.d("Extracting Call Transfer data from JSON");

    // A response without a Subscribed object keeps the previous flag. A Subscribed object that
    // lacks Value sets the flag to false.
    JSONObject subscribedData = responseData.optJSONObject("Subscribed");
    if (subscribedData != null)
    {
      mIsSubscribed = subscribedData.optBoolean("Value", false);
    }
  }

  @Override
  void saveValues(ContentValues cvOut)
  {
    // Save the config
    sLog.i("Putting Call Transfer settings into provided ContentValues object");
    cvOut.put("call_transfer_allowed", mIsSubscribed);
  }
}
