package com.cysadex.engine;

import com.cysadex.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for sending the subscribercollaborationavatar EAS SI.
 */
public class SISendMsphSubscriberCollaborationAvatar extends ServiceIndicationToSend {
  private static final Logger sLog = new Logger(SISendMsphSubscriberCollaborationAvatar.class);

  private String mNewAvatar;

  SISendMsphSubscriberCollaborationAvatar() {
    super(DatatypesToSend.MSPH_SUB_COLLABORATION_AVATAR);
  }

  /**
   * Updates the avatar to be send to the cloud.
   * @param newAvatar A base64 string of the new avatar.
   */
  public void setNewAvatar(String newAvatar) {
    mNewAvatar = newAvatar;
  }

  /**
   *  Generates json data for the SI. E.g. {"_Action":"apply","PicFile":{"Data":{"_contentType":"image/jpeg","_":"base 64 data"}}}
   */
  @Override
  protected String getInnerPostData() {
    sLog.d("getInnerPostData");
    JSONObject parent = new JSONObject();
    try {
      JSONObject data = new JSONObject();
      // The content type is always image/jpeg, whatever the encoded data holds.
      data.put("_contentType", "image/jpeg");
      // If setNewAvatar was never called this is null, and put with a null value leaves the "_"
      // key out.
      data.put("_", mNewAvatar);
      JSONObject contentData = new JSONObject();
      contentData.put("Data", data);

      // Key order in the output is not fixed, because JSONObject decides it.
      parent.put("_Action", "apply");
      parent.put("PicFile", contentData);
    } catch(JSONException e) {
      /*
       *  It is not possible for any of the Strings used above to exceed the JSONObject capacity.
       *  Therefore we will never throw this exception.
       */
    }
    String innerPostDataToShip = parent.toString();
    sLog.i("InnerPostData: ", innerPostDataToShip);
    return innerPostDataToShip;
  }

  /**
   *  Returns the specific version string for this SI.
   */
  @Override
  public String specificVersion() {
    return "9.1.10.06";
  }
}
