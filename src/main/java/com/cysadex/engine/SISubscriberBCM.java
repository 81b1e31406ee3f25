package com.cysadex.engine;

import com.cysadex.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class SISubscriberBCM extends ServiceIndication
{
  // Contains the current state of the SISubscriberBCM Service Indication
  private boolean mSubscribedToBCM;

  private static final Logger sLog = new Logger(SISubscriberBCM.class);

  SISubscriberBCM(EngineContextInterface context,
                  long mailboxId,
                  String mailboxNumber)
  {
    super("SubscriberBCM", context, mailboxId, mailboxNumber);
  }

  /**
   * Get the {@code SISubscriberBCM}'s data.
   */
  @Override
  public void processGetData(JSONObject jo, JSONObject joConversions, boolean suppressNotification) throws JSONException
  {
    // Reset first so that a response without "Subscribed" reads as not subscribed.
    mSubscribedToBCM = false;

    JSONObject subscribed = jo.optJSONObject("Subscribed");
    if (subscribed != null)
    {
      // User is subscribed if we find "Subscribed" with "Value" == true in the jo JSON object
      mSubscribedToBCM = subscribed.optBoolean("Value");
      sLog.d("User is", mSubscribedToBCM ? "" : " not", " using BCM");
    }
  }

  public boolean isSubscribed()
  {
    // Returns false until the first response has been processed.
    return mSubscribedToBCM;
  }

  @Override
  public String specificVersion()
  {
    return "8.3.10";
  }
}
