package com.cysadex.login;

import com.cysadex.engine.Mailbox;

/**
 * Defines a callback for login activities to tell the calling activity that
 * login was a success or failure.
 */
public interface LoginCallback
{
  /**
   * Failure codes are plain ints; the unknown-source code is negative so it cannot collide with
   * the invalid-SIM code.
   */
  static final int FAILURE_INVALID_SIM = 1;
  static final int FAILURE_UNKNOWN_SOURCE = -1;

  public void onLoginSuccess(Mailbox mailbox,
                             String authToken);
  public void onLoginFailure(int resourceId);
  public void onLoginFailure(String errorString,
                             int failureType);
}
