/*
 * Reads whether the business group supports over ten thousand lines and writes that flag into the
 * ContentValues it is handed. processGetData must run first for saveValues to write the server's
 * value; before that the field is false.
 */
package com.cysadex.engine;

import android.content.ContentValues;

import com.cysadex.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class SISubscriberBusinessGroup extends MailboxServiceIndication
{
  private boolean mSupportOver10kLines;
  private static final Logger sLog = new Logger(SISubscriberBusinessGroup.class);

  SISubscriberBusinessGroup(EngineContextInterface context,
                            long id,
                            String mailboxNumber)
  {
    super("Msph_Subscriber_BusinessGroup", context, id, mailboxNumber);
  }

  @Override
  public void processGetData(JSONObject jo, JSONObject joConversions, boolean suppressNotification) throws JSONException, VVMException
  {
    // The whole JSON payload is logged at info level.
    sLog.i("Processing data for " + mServiceIndicationName + ": " + jo.toString());
    // optBoolean yields false when the key is missing or is not a boolean.
    mSupportOver10kLines = jo.optBoolean("SupportsOver10kLines");
  }

  @Override
  public void saveValues(ContentValues values)
  {
    // The column key is "support_over_10k_lines", and the boolean is stored as is.
    values.put("support_over_10k_lines", mSupportOver10kLines);
  }

  @Override
  public String specificVersion()
  {
    return "9.3.20.10";

  }
}
