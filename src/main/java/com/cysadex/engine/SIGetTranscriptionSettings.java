/*
 * Fetches the subscriber's speech-to-text setting and passes its Enabled flag to the mailbox
 * database for the current mailbox. Support is gated by the mCOSSTTEnabled flag of the shared
 * SICos.
 */
package com.cysadex.engine;

import com.cysadex.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class SIGetTranscriptionSettings extends ServiceIndication {
  private static final Logger sLog = new Logger(SIGetTranscriptionSettings.class);
  private final SICos mSICos;
  private final MailboxDBAdapter mDb;

  SIGetTranscriptionSettings(EngineContextInterface context, long id, String num, SICos siCos) {
    super("SubscriberTranscriptionSettings", context, id, num);
    mSICos = siCos;
    mDb = context.getDb();
  }

  @Override
  protected boolean isSupportedByServer() {
    // Reflects the current value of the SICos field at call time, so it follows updates to that
    // object.
    return mSICos.mCOSSTTEnabled;
  }

  @Override
  public void processGetData(JSONObject rspData,JSONObject fullRsp, boolean createNew) throws JSONException {
    // Throws JSONException if the Enabled member is missing or not a boolean.
    boolean subscriberEnabled = rspData.getBoolean("Enabled");
    sLog.d(mMailboxNumber, " STT state from server is ", subscriberEnabled);
    mDb.maybeUpdateSTTEnabled(mMailboxId, subscriberEnabled);
  }
}
