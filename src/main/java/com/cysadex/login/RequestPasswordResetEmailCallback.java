package com.cysadex.login;

/**
 * Told the outcome of a request for a password reset e-mail.
 */
public interface RequestPasswordResetEmailCallback
{
  /**
   * The server accepted the request and sends the e-mail.
   */
  public void handlePasswordResetEmailRequestSuccess();

  /**
   * The request failed.
   *
   * @param titleRes The resource identifier for the title of the failure message
   * @param messageRes The resource identifier for the failure message
   */
  public void handlePasswordResetEmailRequestFailure(int titleRes, int messageRes);
}
