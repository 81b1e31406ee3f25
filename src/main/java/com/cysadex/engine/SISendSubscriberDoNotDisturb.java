package com.cysadex.engine;

import com.cysadex.callmanager.frontend.BCMFragment;
import com.cysadex.log.Logger;

/**
 * Sends the DND service indication.
 */
class SISendSubscriberDoNotDisturb extends ServiceIndicationToSend {
  private static final Logger sLog = new Logger(SISendSubscriberDoNotDisturb.class);

  /** JSON represents the enabled value of the service indication. */
  private boolean mEnabled;

  /** JSON represents the service level value of the service indication. */
  private Boolean mAllowPriorityCallers;

  public SISendSubscriberDoNotDisturb() {
    super(DatatypesToSend.DND);
  }

  /**
   * Return a JSON string representing the enabled and service level properties in the DND SI.
   */
  @Override
  protected String getInnerPostData() {
    // A null choice leaves ServiceLevel out. With true the body is
    // {"ServiceLevel":{"UseDefault":false,"Value":"Selective Call Acceptance"},"Enabled":true}.
    String serviceLevel = (mAllowPriorityCallers == null) ? "" :
        "\"ServiceLevel\":{" +
        "\"UseDefault\":false," +
        "\"Value\":\"" +
        (mAllowPriorityCallers ? "Selective Call Acceptance" : "Do Not Disturb") +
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
    boolean actionValid = true;

    // Only DEFAULT, DND or a priority caller choice updates this SI. Any other action returns
    // false and leaves the fields as they were.
    if (data.action == BCMFragment.BCMRadioButton.DEFAULT ||
        data.action == BCMFragment.BCMRadioButton.DND ||
        data.allowPriorityCallers != null) {

      // Enabled when DND is chosen or when any priority choice is given, even false. DEFAULT with
      // no choice sends false and turns DND off.
      mEnabled = data.action == BCMFragment.BCMRadioButton.DND ||
          data.allowPriorityCallers != null;

      mAllowPriorityCallers = data.allowPriorityCallers;
    } else {
      actionValid = false;
    }

    return actionValid;
  }
}
