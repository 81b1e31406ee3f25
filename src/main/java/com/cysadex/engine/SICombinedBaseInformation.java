package com.cysadex.engine;

import android.content.ContentValues;

import com.cysadex.log.LogHasher;
import com.cysadex.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the subscriber's display name from a base-information response and later writes it to a
 * caller-supplied ContentValues under display_name.
 */
class SICombinedBaseInformation extends MailboxServiceIndication
{
  private String mDisplayName;
  private static final Logger sLog = new Logger(SICombinedBaseInformation.class);

  SICombinedBaseInformation(EngineContextInterface engineContext,
                            long mailboxId,
                            String emailAddress)
  {
    super("Msrb_Subscriber_BaseInformation", engineContext, mailboxId, emailAddress);
  }

  @Override
  public void processGetData(JSONObject responseData, JSONObject headers, boolean cfs)
    throws JSONException
  {
    // When SubscriberName is absent, the name stays null. saveValues then leaves out the
    // display_name column rather than storing null, as it also does if called before any response.
    mDisplayName = responseData.optString("SubscriberName", null);
    sLog.d("Extracted display name from JSON ", LogHasher.logHasher(mDisplayName));
  }

  @Override
  public void saveValues(ContentValues cvOut)
  {
    sLog.d("Putting display name into provided ContentValues object ", LogHasher.logHasher(mDisplayName));
    if (mDisplayName != null)
    {
      cvOut.put("display_name", mDisplayName);
    }
  }
}
