package com.cysadex.cdap;

/**
 * Told about CDAP results that need action outside the login screens.
 */
public interface CDAPResultListener
{
  /**
   * The CDAP server does not recognise the stored service provider ID.
   */
  void notifyServiceProviderIdInvalid();
}
