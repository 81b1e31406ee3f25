/*
 * Reads the subscriber's capability list from the "array" element and scans it for the
 * "dclLogicBasedRedirect" entry. Nothing is stored from the scan.
 */
package com.cysadex.engine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the SubscriberCapabilities Service Indication, which lists the capabilities a user has.
 */
class SISubscriberCapabilities extends ServiceIndication
{
  public SISubscriberCapabilities(EngineContextInterface context,
                                  long mailboxId,
                                  String mailboxNumber)
  {
    super("SubscriberCapabilities", context, mailboxId, mailboxNumber);
  }

  @Override
  public void processGetData(JSONObject jo, JSONObject joConversions, boolean suppressNotification) throws JSONException
  {
    // getJSONArray throws JSONException when "array" is missing.
    JSONArray allCapabilities = jo.getJSONArray("array");
    // Walks from the last entry to the first and stops at the first match.
    for(int i = allCapabilities.length() - 1; i >= 0; i--)
    {
      JSONObject capability = allCapabilities.getJSONObject(i);
      // opt returns null for entries without a Name, and the comparison is then false.
      if ("dclLogicBasedRedirect".equals(capability.opt("Name")))
      {
        // TODO: Handle dclLogicBasedRedirect
        break;
      }
    }
  }
}
