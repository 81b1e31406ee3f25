package com.cysadex.engine;

import com.cysadex.engine.notifications.CallManagerStatusIntent;
import com.cysadex.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the SubscriberDoNotDisturb Service Indication.
 * It carries information on whether the subscriber is currently using DND.
 */
class SISubscriberDoNotDisturb extends ServiceIndication
{
  // True if the DND SI reports that the user is enabled for DND
  private boolean mEnabled;

  // True if the user has a SCA service level of "Selective Call Acceptance"
  private boolean mAllowPriorityCallers;

  // True if the user has a DND service.
  private boolean mIsSubscribed;

  // True if the user has an SCA service. This may be true even if DND is switched off.
  private boolean mIsSCASubscribed;

  private static final Logger sLog = new Logger(SISubscriberDoNotDisturb.class);

  /***
   * Handles the DND SI value, for example:
   *
   * {
   *   "Subscribed": {
   *     "Value": false
   *   }
   * }
   *
   * OR
   *
   * {
   *   "Subscribed": {
   *     "Value": true
   *   },
   *   "Enabled": 0
   * }
   *
   * OR for SCA
   *
   * {
   *   "Subscribed": {
   *     "Value": true
   *   },
   *   "Enabled": 0,
   *   "ServiceLevel": {
   *     "Value": "Selective Call Acceptance"
   *   }
   * }
   */
  SISubscriberDoNotDisturb(EngineContextInterface context, long mailboxId, String mailboxNumber)
  {
    super("SubscriberDoNotDisturb", context, mailboxId, mailboxNumber);
  }

  /***
   * Get the SISubscriberDoNotDisturb data from the JSON
   */
  @Override
  public void processGetData(JSONObject jo, JSONObject joConversions, boolean suppressNotification) throws JSONException
  {
    // Reset so that missing sections read as off.
    mIsSubscribed = false;
    mIsSCASubscribed = false;
    mEnabled = false;
    mAllowPriorityCallers = false;
    JSONObject subscribed = jo.optJSONObject("Subscribed");
    if (subscribed != null)
    {
      mIsSubscribed = subscribed.optBoolean("Value");
      if (mIsSubscribed)
      {
        // Parse the SI
        mEnabled = jo.optBoolean("Enabled");
        sLog.d("User is ", mEnabled ? ""  : "not ", "using DND");

        JSONObject serviceLevelJson = jo.optJSONObject("ServiceLevel");
        if (serviceLevelJson != null)
        {
          // The presence of ServiceLevel marks the user as SCA subscribed, whether or not DND is
          // on.
          mIsSCASubscribed = true;
          if (mEnabled)
          {
            // Priority callers are only allowed while DND is on
            String serviceLevel = serviceLevelJson.optString("Value");
            // Needs an exact match. For example, subscribed with Enabled on and this service level
            // gives enabled, SCA subscribed and priority callers allowed. With Enabled off,
            // priority callers stay false but SCA subscribed is still set.
            mAllowPriorityCallers = "Selective Call Acceptance".equals(serviceLevel);
            sLog.d("Service level is ", serviceLevel);
          }
        }
      }
    }

    // Tell CallManager if DND has changed since the last SI was received
    maybeSendCallManagerChangedAction(suppressNotification);

    // Put the updated DND profile into the Call Manager status bar notification
    CallManagerStatusIntent.get().send(mContext, mMailboxId, mMailboxNumber,
                                       mEnabled ? CallManagerStatusIntent.CallManagerProfile.DND
                                                : CallManagerStatusIntent.CallManagerProfile.DEFAULT);
  }

  /***
   * Returns true if the DND SI reports that the user has DND enabled.
   */
  public boolean isEnabled()
  {
    return mEnabled;
  }

  /***
   * Returns true if Do Not Disturb service is set to "Selective Call Acceptance"
   * (which determines if individual Caller Prefs lists need to be used to allow
   * priority callers to be directed to voicemail)
   */
  public boolean allowPriorityCallers()
  {
    return mAllowPriorityCallers;
  }

  /**
   * Returns true if the user has DND service.
   */
  public boolean isSubscribed()
  {
    return mIsSubscribed;
  }

  /**
   * Returns true if the user has SCA service
   */
  public boolean isSCASubscribed()
  {
    return mIsSCASubscribed;
  }
}
