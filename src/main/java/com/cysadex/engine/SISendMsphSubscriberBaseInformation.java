package com.cysadex.engine;

import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for sending the subscriberbaseinformation EAS SI.
 */
public class SISendMsphSubscriberBaseInformation extends ServiceIndicationToSend {
  private static final Logger sLog = new Logger(SISendMsphSubscriberBaseInformation.class);

  private String mSecurityEmail;

  private boolean mAllowEmailLogin;

  private CommPortalVersion mEasVersion;

  SISendMsphSubscriberBaseInformation() {
    super(DatatypesToSend.MSPH_SUB_BASE_INFO);
    mSecurityEmail = "";
    mAllowEmailLogin = false;
    // Used by specificVersion when setEasVersion is never called.
    mEasVersion = new CommPortalVersion("9.2"); //This default ensures that we don't crash if the EAS version is never set
  }

  /**
   *  Updates the EAS version of this SI.
   *  @param easVersion an object representing the EAS version to be entered in the specificverison field of the SI.
   */
  void setEasVersion(CommPortalVersion easVersion) {
    mEasVersion = easVersion;
  }

  /**
   * Sets the email address of the user.
   * Will be entered as the SecurityAddress in the SI.
   * @param address - The new email address of the user.
   */
  void setSecurityEmail(String address) {
    mSecurityEmail = address;
  }

  /**
   * Sets whether or not the user will be able to use email-type logins.
   * Will be entered as the AllowEmailLogin field in the SI.
   * @param allow - whether or not to allow this user to log in with an email address.
   */
  void setAllowEmailLogin(boolean allow) {
    mAllowEmailLogin = allow;
  }

  /**
   *  Generates data for the SI in the form {"SecurityAddress":{"_":"<address>"},"AllowEmailLogin":{"_":false}}
   */
  @Override
  protected String getInnerPostData() {
    sLog.d("getInnerPostData");
    JSONObject parent = new JSONObject();
    // Without an email neither key is sent, so AllowEmailLogin is dropped as well and the body is
    // {}.
    if (!Strings.isEmpty(mSecurityEmail)) {
      try {
        JSONObject address = new JSONObject();
        address.put("_", mSecurityEmail);
        JSONObject allowLogin = new JSONObject();
        // Stored as a JSON boolean, so it is sent as false and not "false".
        allowLogin.put("_", mAllowEmailLogin);
        parent.put("SecurityAddress", address);
        parent.put("AllowEmailLogin", allowLogin);
      } catch(JSONException e) {
        //Cannot happen, Strings can always be added to JSONObjects
      }
    } else {
      sLog.e("Failed to set security address: email address was not provided to the SI before it was posted.");
    }
    // JSONObject does the escaping of the address, unlike the SIs that build strings by hand.
    String innerPostDataToShip = parent.toString();
    sLog.i("InnerPostData: ", innerPostDataToShip);
    return innerPostDataToShip;
  }

  /**
   *  Returns the specific version string to be attached to the EAS version of the SI.
   */
  @Override
  public String specificVersion() {
    // The specific version is derived from the EAS version, so setEasVersion changes what the
    // server is told.
    return MsphSubscriberBaseInformationUtils.calculateSpecificVersion(mEasVersion);
  }

}
