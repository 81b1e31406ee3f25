package com.cysadex.login;

/**
 * Implemented by screens that show a progress dialog while a login-related request runs.
 */
public interface LoadingDialogListener
{
  /**
   * Shows the loading dialog.
   */
  public void showLoadingDialog();

  /**
   * Hides the loading dialog.
   */
  public void hideLoadingDialog();
}
