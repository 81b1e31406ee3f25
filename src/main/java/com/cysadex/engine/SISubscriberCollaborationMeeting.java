/*
 * Requests a collaboration meeting whose topic is the branded meeting name and records the meeting
 * ID the server returns. The request string is built from that name, and processGetData stores the
 * ID that getId reads.
 */
package com.cysadex.engine;

import com.cysadex.common.BrandingUtils;
import com.cysadex.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

class SISubscriberCollaborationMeeting extends ServiceIndication
{
  private String mId; // Retrieved via a future process GET
  private final String mMeetingName;

  private static final Logger sLog = new Logger(SISubscriberCollaborationMeeting.class);

  SISubscriberCollaborationMeeting(EngineContextInterface context, long mailboxId, String mailboxNumber)
  {
    super("Msph_Subscriber_CollaborationMeeting", context, mailboxId, mailboxNumber);

    // The meeting name is fetched once, when the object is built, from the BrandingUtils instance
    // resolved through Koin.
    mMeetingName = KoinJavaComponent.get(BrandingUtils.class).getAccessionMeetingName();
  }

  @Override
  String getRequestString()
  {
    String requestOptions = "";

    try
    {
      // The whole option string, including '?' and '=', is form-encoded; for example "?topic=Room
      // 1" becomes "%3Ftopic%3DRoom+1".
      requestOptions = URLEncoder.encode("?topic=" + mMeetingName, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      // On failure requestOptions stays empty, so only the name is returned.
      sLog.e("Failed to encode request options.", e);
    }

    return getName() + requestOptions;
  }

  @Override
  public void processGetData(JSONObject jo, JSONObject joConversions, boolean suppressNotification) throws JSONException
  {
    // The null fallback makes a missing ID read as null rather than an empty string.
    mId = jo.optString("ID", null);

    sLog.i("Scheduled meeting with ID: ", mId);
  }

  /**
   * Returns null until a GET response containing an ID has been processed.
   */
  String getId()
  {
    return mId;
  }

  @Override
  public String specificVersion()
  {
    return "9.1.10";
  }
}
