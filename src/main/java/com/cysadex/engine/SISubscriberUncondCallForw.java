package com.cysadex.engine;

import com.cysadex.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the SubscriberUncondCallForw Service Indication.
 * It carries information on whether the subscriber is currently using
 * unconditional call forwarding (UCF). We derive this from Enabled (which tells
 * us if UCF is enabled) and Number (the number calls are forwarded to).
 */
class SISubscriberUncondCallForw extends ServiceIndication
{
  private static final Logger sLog = new Logger(SISubscriberUncondCallForw.class);

  /** True if the UCF SI reports that the user is enabled */
  private boolean mEnabled;

  /** The number that calls are currently forwarded to */
  private String mForwardingNumber;

  /** True if the user is subscribed to this service */
  private boolean mIsSubscribed;

  SISubscriberUncondCallForw(EngineContextInterface context, long mailboxId, String mailboxNumber)
  {
    super("SubscriberUncondCallForw", context, mailboxId, mailboxNumber);
  }


  @Override
  public void processGetData(JSONObject jo, JSONObject joConversions, boolean suppressNotification) throws JSONException
  {
    // Reset so that a missing or false "Subscribed" clears the previous state.
    mIsSubscribed = false;
    mEnabled = false;
    mForwardingNumber = null;

    // User is subscribed if we find "Subscribed" with "Value" == true in the jo JSON object
    JSONObject subscribed = jo.optJSONObject("Subscribed");
    if (subscribed != null)
    {
      mIsSubscribed = subscribed.optBoolean("Value");
      if (mIsSubscribed)
      {
        // Parse the SI
        mEnabled = jo.optBoolean("Enabled");
        sLog.d("User is ", mEnabled ? ""  : "not ", "using UCF");
        // Read even when UCF is disabled. A missing Number gives an empty string, so null means
        // not subscribed.
        mForwardingNumber = jo.optString("Number");
      }
    }

    // Tell CallManager if we've updated UCF since the last SI was received
    maybeSendCallManagerChangedAction(suppressNotification);
  }

  /**
   *  Returns true if the UCF SI reports that the user is enabled.
   */
  public boolean isForwardToAnotherNumber()
  {
    // Returns false whenever the user is not subscribed.
    return mEnabled;
  }


  /**
   *  The number that calls are currently forwarded to.
   */
  public String getForwardingNumber()
  {
    return mForwardingNumber;
  }


  public boolean isSubscribed()
  {
    return mIsSubscribed;
  }
}
