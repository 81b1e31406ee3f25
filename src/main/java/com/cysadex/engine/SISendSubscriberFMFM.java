package com.cysadex.engine;

import com.cysadex.callmanager.frontend.BCMFragment;
import com.cysadex.log.Logger;

/**
 * Sends the FMFM service indication.
 */
class SISendSubscriberFMFM extends ServiceIndicationToSend {
  private static final Logger sLog = new Logger(SISendSubscriberFMFM.class);

  /** JSON represents the enabled value of the service indication. */
  private boolean mEnabled;

  /** JSON represents the service level value of the service indication. */
  private BCMFragment.BCMRadioButton mAction;

  public SISendSubscriberFMFM() {
    super(DatatypesToSend.FMFM);
  }

  /**
   * Return a JSON string representing the enabled and service level properties in the FMFM SI.
   */
  @Override
  protected String getInnerPostData() {
    // ServiceLevel is sent only when enabled. RING_TOGETHER maps to the SimRing value and
    // RING_ORDER to Enhanced.
    String serviceLevel = !mEnabled ? "" :
        "\"ServiceLevel\":{" +
        "\"UseDefault\":false," +
        "\"Value\":\"" +
        (mAction == BCMFragment.BCMRadioButton.RING_TOGETHER ? "Basic (SimRing)" : "Enhanced") +
        "\"},";

    sLog.d("Service level ", serviceLevel);

    return "{" +
        serviceLevel +
        "\"Enabled\":" + mEnabled + "}";
  }

  /**
   * Update the fields in this SI with the given BCM data.
   *
   * @return whether or not this SI will do anything.
   */
  public boolean setBCMData(ChangeBCMData data) {
    // The fields are always overwritten, even when this returns false.
    mAction = data.action;
    mEnabled = mAction == BCMFragment.BCMRadioButton.RING_ORDER ||
        mAction == BCMFragment.BCMRadioButton.RING_TOGETHER;

    // Every action other than DEFAULT and DND returns true, but only the two RING actions set
    // Enabled to true; any other action sends Enabled false.
    return mAction != BCMFragment.BCMRadioButton.DEFAULT &&
        mAction != BCMFragment.BCMRadioButton.DND;
  }
}
