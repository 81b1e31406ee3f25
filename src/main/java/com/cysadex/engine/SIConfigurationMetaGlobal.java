/*
 * Handles the global configuration response. After the base class stores the PIN sync flag, it
 * maps the numeric CountryCode to a region code with libphonenumber. It stores that region and the
 * access number, then asks the shared CommPortalPhoneNumberUtil to reload its region, which must
 * come after both values are stored.
 */
package com.cysadex.engine;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.cysadex.common.CommPortalPhoneNumberUtil;
import com.cysadex.common.Constants;
import com.cysadex.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;
import org.koin.java.KoinJavaComponent;

class SIConfigurationMetaGlobal extends SIConfiguration
{
  private final static Logger sLog = new Logger(SIConfigurationMetaGlobal.class);
  /**
   * Static, so each new instance replaces the context that every instance uses.
   */
  private static EngineContextInterface mContext;

  SIConfigurationMetaGlobal(EngineContextInterface engineContext,
                            long mailboxId,
                            String email)
  {
    super("Meta_Global_MetaSphere_Configuration", engineContext, mailboxId, email);

    // Set up the context, so that processGetData can make the required change.
    mContext = engineContext;
  }

  @Override
  public void processGetData(JSONObject responseData,
                             JSONObject headers,
                             boolean cfs)
    throws JSONException, VVMNotAllowedException
  {
    super.processGetData(responseData, headers, cfs);

    // If CountryCode is missing, getString throws JSONException; if it is not numeric, parseInt
    // throws. In either case nothing below is stored, though the base class has already saved its
    // flag.
    String countryCode = responseData.getString("CountryCode");
    PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    String regionCode = phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode));

    // ZZ is libphonenumber's code for an unknown region.
    if ("ZZ".equalsIgnoreCase(regionCode))
    {
      regionCode = "US";
      sLog.w("Unknown country code for EAS - assume US");
    }

    Constants.putString(mContext, "com.cysadex.cp.Gamma.RegionCode", regionCode);
    Constants.putString(mContext,
                        "access number",
                        responseData.optString("AccessNumber"));

    KoinJavaComponent.get(CommPortalPhoneNumberUtil.class).refreshRegionCode(mContext);
  }
}
