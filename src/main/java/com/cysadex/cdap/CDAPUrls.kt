/*
 * Lists the six CDAP URL kinds, each pairing a short type name with a preferences key base.
 */
package com.cysadex.cdap

/**
 * The types of CDAP URLs that can be stored.
 */
enum class CDAPUrls(
  val urlType: String,
  val preferencesBase: String
) {
  /**
   * Every preferencesBase shares the same prefix and differs only in its final segment.
   */
  ACCESS("access", "com.cysadex.cp.Gamma.AccessUrl"),
  CREATE_ACCOUNT("createAccount", "com.cysadex.cp.Gamma.CreateAccountUrl"),
  FORGOTTEN_DETAILS("forgottenDetails", "com.cysadex.cp.Gamma.ForgottenDetailsUrl"),
  STATUS("status", "com.cysadex.cp.Gamma.StatusUrl"),
  UPGRADE("upgrade", "com.cysadex.cp.Gamma.UpgradeUrl"),
  PROVISIONING("provisioning", "com.cysadex.cp.Gamma.ProvisioningUrl");
}
