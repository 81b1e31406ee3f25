package com.cysadex.engine;

import com.cysadex.callmanager.FMFMRule;
import com.cysadex.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * Handles the SubscriberFMFMRules Service Indication.
 * Consists of zero or more rules in an array giving a number to ring and a ringing order together with
 * a ringing timeout.
 *
 * The fields provided by each rule are:
 * - integer Order
 * - string  NumberToRing
 * - integer RingingTimeout
 *
 * And the top level element is
 *
 *      {
 *        "Rule": [ ... ]
 *      }
 *
 * Or, without rules defined, just
 *
 *      {
 *      }
 */
public class SISubscriberFMFMRules extends ServiceIndication
{
  private static final Logger sLog = new Logger(SISubscriberFMFMRules.class);

  // Internal store of the list of rules
  private FMFMRule[] mRules;

  /***
   * The data section of the SI is processed to create a list of FMFM objects, one for each rule.
   */
  SISubscriberFMFMRules(EngineContextInterface context, long mailboxId, String mailboxNumber)
  {
    super("SubscriberFMFMRules", context, mailboxId, mailboxNumber);
  }

  @Override
  public void processGetData(JSONObject jo, JSONObject joConversion, boolean suppressNotification) throws JSONException
  {
    // Pick out the array of FMFM rules
    JSONArray fmfmRulesJSON = jo.optJSONArray("Rule");

    // Treat an empty data set without a rule as having no rules.
    if (fmfmRulesJSON == null && "{}".equals(jo.toString()))
    {
      fmfmRulesJSON = new JSONArray();
    }

    if (fmfmRulesJSON != null)
    {
      sLog.d("User has ", fmfmRulesJSON.length(), " FMFM rules defined");

      // Create an array to hold the rules
      mRules = new FMFMRule[fmfmRulesJSON.length()];
      for (int i = 0; i < fmfmRulesJSON.length(); i++)
      {
        JSONObject fmfmRuleJSON = fmfmRulesJSON.getJSONObject(i);

        // If we ring the subscriber then there will be no ringNumber
        String ruleType = fmfmRuleJSON.optString("RuleType");
        // Any other rule type uses NumberToRing, which reads as an empty string if it is missing.
        String ringNumber = "Alert this subscriber".equals(ruleType) ? null : fmfmRuleJSON.optString("NumberToRing");

        // Create a new object to represent the FMFM rule, and store it for later use
        FMFMRule fmfmRule = new FMFMRule(fmfmRuleJSON.optInt("Order", 0),
                                             ringNumber,
                                             fmfmRuleJSON.optInt("RingingTimeout", 0));

        mRules[i] = fmfmRule;
      }
    }
    else
    {
      mRules = new FMFMRule[0];
    }

    // Tell CallManager if we've updated the FMFM rules since the last SI was received
    maybeSendCallManagerChangedAction(suppressNotification);
  }

  /**
   * Returns the rules as defined in the SubscriberFMFMRules SI.
   *
   * @return An array of FMFMRule objects, or an empty array if no rules are defined.
   */
  FMFMRule[] getRules()
  {
    // Returns null before the first response has been processed.
    return mRules;
  }
}
