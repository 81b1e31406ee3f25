package com.cysadex.login;

/**
 * A singleton class to track the UI state of the login flow.
 *
 * UI activities can make a call to check the state before attempting to change it.
 */
public class LoginFlow
{
  /**
   * Created lazily on first getInstance() call.
   */
  private static LoginFlow loginFlowInstance = null;
  /**
   * Static, so the shown activity is shared by all callers regardless of which instance sets it.
   */
  private static String loginActivityShown;

  private LoginFlow ()
  {

  }

  public static LoginFlow getInstance()
  {
    if (loginFlowInstance == null)
    {
      loginFlowInstance = new LoginFlow();
    }
    return loginFlowInstance;
  }

  /**
   * Accessor for loginActivityShown
   */
  public String getLoginActivityShown()
  {
    return loginActivityShown;
  }

  /**
   * Set the activity to be shown
   */
  public void setLoginActivityShown(String activity)
  {
    loginActivityShown = activity;
  }
}
