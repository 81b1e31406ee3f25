package com.cysadex.engine;

import com.cysadex.log.Logger;

import org.json.JSONObject;

public class SISendZoomSignUp extends ServiceIndicationToSend
{
  private static final Logger sLog = new Logger(SISendZoomSignUp.class);

  private String mDisplayName;

  SISendZoomSignUp()
  {
    super(DatatypesToSend.ZOOM_SIGN_UP);
  }

  void setDisplayName(String displayName)
  {
    mDisplayName = displayName;
  }

  @Override
  protected String getInnerPostData() throws VVMException
  {
    sLog.d("getInnerPostData");
    String firstName = "";
    String surname = "";

    // Parse the display name provided by the user
    if (mDisplayName != null)
    {
      // The surname is the part after the last space, and the first name is the bit before. If there are no spaces in the string,
      // we treat the entire string as a surname.
      if (!mDisplayName.isEmpty() && mDisplayName.contains(" "))
      {
        // "Mary Ann Smith" gives first name "Mary Ann" and surname "Smith". "Smith " with a
        // trailing space gives first name "Smith" and an empty surname, so nothing is sent.
        firstName = mDisplayName.substring(0, mDisplayName.lastIndexOf(' '));
        surname = mDisplayName.substring(mDisplayName.lastIndexOf(' ') + 1, mDisplayName.length());
      }
      else if (!mDisplayName.isEmpty())
      {
        surname = mDisplayName;
      }
    }

    // Generate the innerPostData for the SI
    StringBuilder postDataBuilder = new StringBuilder();

    // With no surname the post data is an empty string, not a JSON object.
    if (!surname.isEmpty())
    {
      // User display name provided - pass what the user provided on to the Zoom User Account, quoted and escaped for JSON.
      postDataBuilder.append("{\"Surname\":{\"_\":");
      postDataBuilder.append(JSONObject.quote(surname));

      if (!firstName.isEmpty())
      {
        // With both names this gives {"Surname":{"_":"Smith"},"GivenName":{"_":"Mary Ann"}}. The
        // closing "}}" ends whichever inner object was opened last, plus the outer one.
        postDataBuilder.append("},\"GivenName\":{\"_\":");
        postDataBuilder.append(JSONObject.quote(firstName));
      }

      postDataBuilder.append("}}");
    }
    else
    {
      sLog.e("Failed to create Zoom user account: display name was not provided to the SI before it was posted.");
    }

    String si = postDataBuilder.toString();
    sLog.i("InnerPostData: ", si);
    return si;
  }

  @Override
  public String specificVersion()
  {
    return "9.1.10";
  }
}
