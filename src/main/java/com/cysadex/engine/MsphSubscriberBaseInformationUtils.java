package com.cysadex.engine;

import com.cysadex.log.Logger;

/**
 * Helpers for choosing the EAS version used in MSPH requests.
 */
class MsphSubscriberBaseInformationUtils
{
  private static final Logger sLog = new Logger(MsphSubscriberBaseInformationUtils.class);

  /**
   * EAS version which is used by default.
   */
  static final String DEFAULT_VERSION = "9.2";

  /**
   * EAS version which is correspond to versions of EAS since 9.5.10
   */
  private static final String EMAIL_LOGIN_VERSION = "9.5.10";

  /**
   * Versions at or above 9.5.10, by CommPortalVersion ordering, are capped to 9.5.10. Anything
   * lower gets DEFAULT_VERSION. The result is always one of these two strings.
   */
  static String calculateSpecificVersion(CommPortalVersion version)
  {
    String specificVersion;
    CommPortalVersion loginEmailVersion = new CommPortalVersion(EMAIL_LOGIN_VERSION);
    if (loginEmailVersion.compareTo(version) <= 0)
    {
      // If EAS version is higher or equal 9.5.10 we use 9.5.10 version.
      specificVersion = EMAIL_LOGIN_VERSION;
      sLog.i("EAS version (" + version.toString() + ") is higher or equal " +
                   EMAIL_LOGIN_VERSION + ". Application will use " +
                   EMAIL_LOGIN_VERSION + " version.");
    }
    else
    {
      // Here is default version
      specificVersion = DEFAULT_VERSION;
    }
    return specificVersion;
  }
}
