/*
 * Handles the public global configuration response. After the base class stores the PIN sync flag,
 * it parses LatestAPIVersion into a CommPortalVersion and passes it to the session.
 */
package com.cysadex.engine;

import com.cysadex.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class SIConfigurationMsphPublic extends SIConfiguration
{
  private final static Logger sLog = new Logger(SIConfigurationMsphPublic.class);
  private final CommPortalSession mSession;

  SIConfigurationMsphPublic(EngineContextInterface engineContext,
                            long mailboxId,
                            String email,
                            CommPortalSession session)
  {
    super("Msph_Public_Global_Configuration", engineContext, mailboxId, email);

    mSession = session;
  }

  @Override
  public void processGetData(JSONObject responseData,
                             JSONObject headers,
                             boolean cfs)
    throws JSONException, VVMNotAllowedException
  {
    super.processGetData(responseData, headers, cfs);

    String versionStr = responseData.optString("LatestAPIVersion");
    // A missing key yields an empty string. Any exception from parsing or from the setter is
    // logged and swallowed, so a bad version string never aborts processing of the response.
    try
    {
      mSession.setLatestAPIVersion(new CommPortalVersion(versionStr));
    }
    catch (Exception e)
    {
       sLog.exception("Failed to parse CommPortal API Version: " + versionStr, e);
    }
  }
}
