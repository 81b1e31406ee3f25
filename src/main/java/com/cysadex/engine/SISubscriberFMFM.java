package com.cysadex.engine;

import com.cysadex.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * Handle the SubscriberFMFM Service Indication.
 * It carries information on whether the subscriber is currently using FMFM. We derive this from the Enabled & ServiceLevel
 * elements.
 */
public class SISubscriberFMFM extends ServiceIndication
{
  private static final Logger sLog = new Logger(SISubscriberFMFM.class);

  private boolean mIsSubscribed;
  private boolean mRingAccountPhone;
  private boolean mRingAllPhonesTogether;
  private boolean mRingAllPhonesInOrder;

  SISubscriberFMFM(EngineContextInterface context, long mailboxId, String mailboxNumber)
  {
    super("SubscriberFMFM", context, mailboxId, mailboxNumber);
  }

  @Override
  public void processGetData(JSONObject jo, JSONObject joConversions, boolean suppressNotification) throws JSONException
  {
    // By default, we're ringing the account phone and not any other phones
    mRingAccountPhone = true;
    mIsSubscribed = false;
    mRingAllPhonesInOrder = false;
    mRingAllPhonesTogether = false;

    JSONObject subscribed = jo.optJSONObject("Subscribed");
    if (subscribed != null)
    {
      mIsSubscribed = subscribed.optBoolean("Value");
      if (mIsSubscribed)
      {
        // Enabled is set to true if the user has FMFM turned on, false otherwise
        boolean enabled = jo.optBoolean("Enabled");
        sLog.d("User is ", enabled ? ""  : "not ", "using FMFM");

        // We're ringing the account phone if the user has turned off FMFM
        mRingAccountPhone = !enabled;

        // Stays null when FMFM is off, so both ring-all flags come out false.
        String serviceLevel = null;
        if (enabled)
        {
          // Only worry about the ServiceLevel if FMFM is enabled
          JSONObject serviceLevelJSON = jo.optJSONObject("ServiceLevel");
          if (serviceLevelJSON != null)
          {
            serviceLevel = serviceLevelJSON.optString("Value");
          }
        }

        // Otherwise, we are ringing all phones (together or in order), if the service level is set to the appropriate string
        mRingAllPhonesTogether = "Basic (SimRing)".equals(serviceLevel);
        mRingAllPhonesInOrder = "Enhanced".equals(serviceLevel);
      }
    }

    // Tell CallManager if we've updated FMFM since the last SI was received
    maybeSendCallManagerChangedAction(suppressNotification);
  }

  /**
   *  Returns true if FMFM is not enabled, so only the account phone rings.
   */
  boolean isRingAccountPhone()
  {
    return mRingAccountPhone;
  }


  /**
   *  Returns true if the FMFM SI reports that the user is enabled, and the service level is "Basic (SimRing)".
   */
  boolean isRingAllPhonesTogether()
  {
    return mRingAllPhonesTogether;
  }


  /**
   *  Returns true if the FMFM SI reports that the user is enabled, and the service level is "Enhanced".
   */
  boolean isRingAllPhonesInOrder()
  {
    return mRingAllPhonesInOrder;
  }

  /**
   *  Returns true if the FMFM SI reports that the user is subscribed to this service
   */

  public boolean isSubscribed()
  {
    return mIsSubscribed;
  }
}
