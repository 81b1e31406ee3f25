package com.cysadex.engine;

import com.cysadex.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * Handle the SubscriberSCANumbers Service indication.
 * It carries information on the set of Selective Call Acceptance (SCA)
 * numbers that have been defined for the user.
 */
class SISubscriberSCANumbers extends ServiceIndication
{
  private static final Logger sLog = new Logger(SISubscriberSCANumbers.class);

  /** The list of defined SCA numbers for this user */
  private String[] mNumbers;

  /***
   * Make a new SISubscriberSCANumbers.
   * <p/>
   * @param context The engine context.
   * @param mailboxId The container (account) id
   * @param mailboxNumber The externally visible mailbox (account) number
   */
  SISubscriberSCANumbers(EngineContextInterface context, long mailboxId, String mailboxNumber)
  {
    super("SubscriberSCANumbers", context, mailboxId, mailboxNumber);
  }


  @Override
  public void processGetData(JSONObject jo, JSONObject joConversions, boolean suppressNotification) throws JSONException
  {
    // Pick out the array of SCA numbers
    JSONArray scaNumbersJSON = jo.optJSONArray("Number");

    // An empty array is treated the same as a missing one and gives null, not an empty array.
    if ((scaNumbersJSON != null) && (scaNumbersJSON.length() > 0))
    {
      sLog.d("User has ", scaNumbersJSON.length(), " SCA numbers defined");

      // Create an array to hold the numbers
      mNumbers = new String[scaNumbersJSON.length()];
      for (int i = 0; i < mNumbers.length; i++)
      {
        mNumbers[i] = scaNumbersJSON.getString(i);
      }
    }
    else
    {
      sLog.d("User has no SCA numbers defined");
      // Callers must check for null, since this field is never set to an empty array.
      mNumbers = null;
    }

    // Tell CallManager if we've updated the SCA numbers since the last SI was received
    maybeSendCallManagerChangedAction(suppressNotification);
  }


  /**
   * Returns the list of SCA numbers that are defined on this account.
   *
   * @return An array of SCA numbers, or null if the account doesn't have any.
   */
  String[] getNumbers()
  {
    // Also returns null before the first response has been processed.
    return mNumbers;
  }
}
