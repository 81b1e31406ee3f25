/*
 * Reads the device list returned for the mailbox and decides whether the initialising UI should be
 * shown or cleared. Only the first device flagged Primary is inspected; its InitState low bit
 * decides the outcome. Nothing happens at all when the shared SICos reports voicemail disabled, so
 * neither the send nor the clear is issued in that case.
 */
package com.cysadex.engine;

import com.cysadex.engine.notifications.InitIntent;
import com.cysadex.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class SIDevices extends ServiceIndication {
  private static final Logger sLog = new Logger(SIDevices.class);
  private final SICos mSICos;

  SIDevices(EngineContextInterface context, long id, String num, SICos siCos) {
    super("DevicesNoGreetingInfo", context, id, num);
    mSICos = siCos;
  }

  @Override
  public void processGetData(JSONObject rspData,
                             JSONObject fullRsp,
                             boolean createNew) throws JSONException, VVMBlockUninitializedException {
    if (!mSICos.isVoicemailEnabled()) return;

    // Stays true when no device is primary, so a list without a primary entry clears the init
    // notification.
    boolean initialised = true;

    JSONArray devices = rspData.getJSONArray("array");
    final int numDevices = devices.length();

    for (int i = 0; i < numDevices; ++i) {
      JSONObject device = devices.getJSONObject(i);
      int state = device.getInt("InitState");
      String num = device.getString("Number");
      sLog.d("Init flags are ", state, " for ", num);
      // Every device is logged before this check, but non-primary ones are otherwise ignored.
      if (!device.getBoolean("Primary")) continue;

      // Bit 1 of the init flags marks the mailbox as initialised
      if ((state & 1) != 1) {
        sLog.d(num, " is not initialised");
        sLog.i("Branding allows access to uninitialized mailbox");
        // Show initializing user interface
        InitIntent.get().send(mContext, mMailboxId, mMailboxNumber);
        initialised = false;
      }

      // We only need to know about the primary mailbox, so break here
      break;
    }

    if (initialised) {
      InitIntent.get().clear(mContext, mMailboxId);
    }
  }
}
