package com.cysadex.engine;

import com.cysadex.callmanager.ECMDataStorage;
import com.cysadex.callmanager.ICMHolder;
import com.cysadex.callmanager.SimpleICM;
import com.cysadex.log.Logger;

import org.json.JSONException;

/*
 * Specific SI class for sending out Incoming Call Management data to CommPortal:
 * (ICM - "Incoming Call Management", formerly known as ECM -
 * "Enhanced Call Management")
 */
class SISendICM extends ServiceIndicationToSend {
  private static final Logger sLog = new Logger(SISendICM.class);

  private final long mMailboxId;
  private final SICos mSICos;
  private final SIContactGroups mContactGroups;
  private final EngineContextInterface mContext;

  public SISendICM(EngineContextInterface context, SICos cos, long mailboxId, SIContactGroups contactGroups) {
    super(DatatypesToSend.ICM);
    mContext = context;
    mSICos = cos;
    mMailboxId = mailboxId;
    mContactGroups = contactGroups;
  }

  /**
   * Sending is skipped unless either the ECM or the ICM mode is enabled in the class of service.
   */
  @Override
  protected boolean isSupportedByServer() {
    // Check one of our modes is enabled
    return (mSICos.isCOSECMEnabled() || mSICos.isCOSICMEnabled());
  }

  /**
   * Supplies the necessary data to the Service Indication sender.
   */
  @Override
  protected String getInnerPostData() {
    // Make sure we have an up to date copy of the ICM data that has up to
    // date copies of all the bits
    SimpleICM data = ICMHolder.getInstance().get();

    if (data == null) {
      data = ECMDataStorage.retrieve(mContext, mMailboxId);
    }

    // If nothing is set up, but we are being asked to forward no answer and/or
    // busy, create a dummy 'no action' rule for all calls. We might have
    // empty numbers if we have just done a factory reset.
    if ((data.mNumbers == null) &&
        ( data.mForwardOnBusy || data.mForwardOnNoAnswer )) {
      data.mNumbers = new SimpleICM.SimpleICMPhoneNumber[1];
      data.mNumbers[0] = new SimpleICM.SimpleICMPhoneNumber("", null);
      data.mNumbers[0].mName = "";
    }

    // We may have no "normal" rules if we have just done a factory reset.
    // Add one with no action if it is empty.
    if ((data.mNumbers != null) &&
        (data.mNormal.mRingers == null)) {
      data.mNormal.mRingers = new boolean[ data.mNumbers.length ];
      data.mNormal.mRingers[0] = true; // the devices rules
    }

    // Grab the config
    String config = null;
    try {
      sLog.d("Sending ICM data: ", data);
      config = data.fetchConfig(mContactGroups);
      sLog.d("Sending ICM config: ", config);
    }
    catch (JSONException e) {
      sLog.e("JSONException fetching ECM ", e);
    }
    catch (SimpleICM.SimpleICMError e) {
      sLog.e("SimpleICMError fetching ECM ", e);
    }

    // If fetchConfig threw, null is returned, since config is left at its initial value.
    return config;
  }
}
