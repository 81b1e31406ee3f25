package com.cysadex.cdap;

import android.content.Context;
import android.net.Uri;

import com.cysadex.common.Constants;
import com.cysadex.cp.Gamma.R;

/**
 * Forms the CDAP server's URLs for the chosen service provider.
 */
public class CDAPUtils implements CDAPURLInterface
{
  private final Context mContext;

  public CDAPUtils(Context context)
  {
    mContext = context;
  }

  /**
   * @param urlString the request: "list", "poll" or "branding"
   * @return {CDAP server}/{request}, with the stored service provider ID as the "id" parameter
   */
  @Override
  public String getCDAPUrl(String urlString)
  {
    boolean useDevCdap = Constants.getBoolean(mContext, "com.cysadex.cp.Gamma.UseDevCdap", false);
    Uri.Builder builder = Uri.parse(mContext.getString(useDevCdap ? R.string.BRAND_CDAP_DEV_URL
                                                                  : R.string.BRAND_CDAP_URL))
                             .buildUpon()
                             .appendPath(urlString);
    String serviceProviderId = Constants.getString(mContext, "com.cysadex.cp.Gamma.ServiceProviderID");
    if (serviceProviderId != null)
    {
      builder.appendQueryParameter("id", serviceProviderId);
    }
    return builder.build().toString();
  }
}
