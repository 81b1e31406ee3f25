/*
 * Reads the subscriber type and business group name from the Meta_Subscriber_BaseInformation
 * indication. processGetData fills two fields that the getters return. The name is only refreshed
 * when the subscriber type is "BusinessGroupLine".
 */
package com.cysadex.engine;

import com.cysadex.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieve data from the Meta_Subscriber_BaseInformation service indication.
 */
class SISubscriberBaseInformation extends ServiceIndication
{
  private static final Logger sLog = new Logger(SISubscriberBaseInformation.class);

  private boolean mIsBGLine;
  private String mBGName;

  SISubscriberBaseInformation(EngineContextInterface context,
                              long mailboxId,
                              String mailboxNumber)
  {
    super("Meta_Subscriber_BaseInformation", context, mailboxId, mailboxNumber);
  }

  @Override
  public void processGetData(JSONObject jo, JSONObject joConversion, boolean suppressNotification) throws JSONException
  {
    sLog.d("Extracting BG name from JSON");
    // optString returns an empty string when SubscriberType is missing, so a missing type reads as
    // not a business group line.
    mIsBGLine = "BusinessGroupLine".equals(jo.optString("SubscriberType"));
    // Only remember the BG name for business group lines
    if (mIsBGLine)
    {
      // For other lines mBGName is left unchanged. A missing BusinessGroupName is stored as an
      // empty string.
      mBGName = jo.optString("BusinessGroupName");
    }
  }

  public boolean isBGLine()
  {
    return mIsBGLine;
  }

  public String getBGName()
  {
    return mBGName;
  }
}
