/*
 * Reads the collaboration account ID and login token from the
 * Msph_Subscriber_CollaborationSettings indication and copies them into ContentValues for storage.
 * saveValues writes the pair only when both were present. clearValues writes explicit nulls for
 * the same two keys.
 */
package com.cysadex.engine;

import android.content.ContentValues;

import com.cysadex.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class SISubscriberCollaborationSettings extends MailboxServiceIndication
{
  private String mWebCollabId; // Retrieved unique ID for the collaboration account
  private String mToken; // The login token for this user's collaboration account

  private static final Logger sLog = new Logger(SISubscriberCollaborationSettings.class);

  SISubscriberCollaborationSettings(EngineContextInterface context, long mailboxId, String mailboxNumber)
  {
    super("Msph_Subscriber_CollaborationSettings", context, mailboxId, mailboxNumber);
  }

  @Override
  public void processGetData(JSONObject jo, JSONObject joConversions, boolean suppressNotification) throws JSONException
  {
    // With the null fallback, a missing WebCollabID or Token is stored as null rather than an
    // empty string.
    mWebCollabId = jo.optString("WebCollabID", null);
    mToken = jo.optString("Token", null);

    sLog.i("Retrieved collaboration authentication ID: ", mWebCollabId);
  }

  @Override
  public void saveValues(ContentValues values)
  {
    sLog.d("Putting collaboration authentication details into provided ContentValues object ", mWebCollabId);

    // If either value is missing, nothing is written, so the columns keep whatever the caller's
    // ContentValues already held.
    if ((mWebCollabId != null) && (mToken != null))
    {
      values.put("web_collab_id", mWebCollabId);
      values.put("web_collab_token", mToken);
    }
  }

  /**
   * Unlike saveValues, this always writes both keys, set to null.
   */
  public void clearValues(ContentValues values)
  {
    sLog.d("Putting null collaboration authentication details into provided ContentValues object");

    // The String casts pick the put(String, String) overload; a bare null would be ambiguous.
    values.put("web_collab_id", (String) null);
    values.put("web_collab_token", (String) null);
  }

  @Override
  public String specificVersion()
  {
    return "9.1.10";
  }
}
