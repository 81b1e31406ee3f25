/*
 * Writes each analytics event to the verbose log as a JSON object holding the event name, the
 * current time in milliseconds and, when given, its parameters; nothing is sent over the network
 * and the trail argument is ignored. The implementation counts as enabled only while the logger is
 * verbose.
 */
package com.cysadex.analytics;

import com.cysadex.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class VerboseAnalytics extends AnalyticsImplementation
{

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Constants
  ///////////////////////////////////////////////////////////////////////////////////////////////

  private static final Logger sLog = new Logger(VerboseAnalytics.class);

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Overridden methods
  ///////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public void onError(boolean isCrash, int severity, String tag, String message, Throwable throwable)
  {
    sLog.v("Crashed!", tag, " ", message);
  }

  @Override
  public void logEvent(String eventName, AnalyticsParams params, AnalyticsTrail trail)
  {
    try
    {
      JSONObject object = new JSONObject();

      object.put("event", eventName);
      object.put("timestamp", System.currentTimeMillis());

      // A null params leaves out the "params" key entirely rather than writing an empty object.
      if (params != null)
      {
        JSONObject paramObject = new JSONObject();
        for (String param : params.keySet())
        {
          paramObject.put(param, params.get(param));
        }
        object.put("params", paramObject);
      }

      sLog.v(object);
    }
    catch (JSONException e)
    {
    }
  }

  @Override
  public boolean isImplementationEnabled()
  {
    // Checked on each call, so switching verbose logging on or off takes effect without a restart.
    return sLog.isLoggingVerbose();
  }

  @Override
  // We clearly don't send analytics anywhere, so are externally invisible.
  boolean isExternallyVisible()
  {
    return false;
  }

}
