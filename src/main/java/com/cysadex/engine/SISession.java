/*
 * Reads the user type from the Session service indication and keeps it, so isBgLine can later
 * report whether it equals "bgLine".
 */
package com.cysadex.engine;

import org.json.JSONException;
import org.json.JSONObject;

/***
 * Handles the Session SI.
 */
public class SISession extends ServiceIndication
{
  private String mUserType;

  SISession(EngineContextInterface context,
            long mailboxId,
            String mailboxNumber)
  {
    super("Session", context, mailboxId, mailboxNumber);
  }

  @Override
  public void processGetData(JSONObject jo, JSONObject joConversions, boolean suppressNotification) throws JSONException, VVMException, VVMBlockUninitializedException
  {
    // getString throws JSONException when UserType is absent, and mUserType then keeps its
    // previous value.
    mUserType = jo.getString("UserType");
  }

  public boolean isBgLine()
  {
    // The constant is compared first, so this returns false before any data has been processed and
    // mUserType is still null.
    return "bgLine".equals(mUserType);
  }
}
