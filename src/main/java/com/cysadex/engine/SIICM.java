/*
 * Builds a SimpleICM from the retrieved ICM data, using the shared SIContactGroups. When it is an
 * ECM profile, the data is stored for the mailbox and a call manager status intent carrying the
 * mapped profile is sent. A local CALL_MANAGER_CHANGED broadcast with the mailbox id follows in
 * every case that does not throw.
 */
package com.cysadex.engine;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.callmanager.ECMDataStorage;
import com.cysadex.callmanager.SimpleICM;
import com.cysadex.engine.notifications.CallManagerStatusIntent;
import com.cysadex.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SI to retrieve ICM data
 */
class SIICM extends ServiceIndication {
  private static final Logger sLog = new Logger(SIICM.class);
  private final SIContactGroups mSIContactGroups;

  SIICM(EngineContextInterface context,
        long id,
        String num,
        SIContactGroups siContactGroups) {
    super("Meta_SubscriberDevice_MetaSphere_ICM", context, id, num);
    mSIContactGroups = siContactGroups;
  }

  @Override
  public void processGetData(JSONObject rspData, JSONObject fullRsp,
                             boolean createNew) throws JSONException {
    sLog.d("Retrieved ICM data: ", rspData);
    SimpleICM simpleICM = new SimpleICM(mContext, rspData, mSIContactGroups);
    sLog.d("ICM structure is ", simpleICM);

    // Non-ECM data is neither stored nor announced through the status intent, but listeners still
    // receive the broadcast below.
    if (simpleICM.isECM()) {
      ECMDataStorage.update(mContext, simpleICM, mMailboxId);
      CallManagerStatusIntent.get().send(mContext, mMailboxId, mMailboxNumber,
                      CallManagerStatusIntent.CallManagerProfile.fromICM(simpleICM.mProfile));
    }
    // Receivers use the MailboxId extra to tell which mailbox changed.
    Intent intent = new Intent("com.cysadex.cp.Gamma.CALL_MANAGER_CHANGED").putExtra("MailboxId", mMailboxId);
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }

  @Override
  public boolean useOriginalProtocol() {
    return true;
  }
}
