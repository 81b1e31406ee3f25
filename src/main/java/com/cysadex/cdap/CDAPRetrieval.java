package com.cysadex.cdap;

import android.content.Context;

import com.cysadex.common.Constants;
import com.cysadex.common.io.GzipHttpClientFactory;
import com.cysadex.engine.ServiceProviderDetails;
import com.cysadex.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Starts the CDAP requests: the list of service providers, and the branding of the chosen one.
 * Each request reports through the com.cysadex.cp.Gamma.CdapRequestComplete broadcast.
 */
public class CDAPRetrieval
{
  private static final Logger sLog = new Logger(CDAPRetrieval.class);
  private static CDAPRetrieval sInstance;

  private final Context mContext;
  private final GzipHttpClientFactory mGzipHttpClientFactory = new GzipHttpClientFactory();
  private final CDAPUtils mCDAPUtils;

  private CDAPRetrieval(Context appContext)
  {
    mContext = appContext;
    mCDAPUtils = new CDAPUtils(appContext);
  }

  public static synchronized CDAPRetrieval getInstance(Context context)
  {
    if (sInstance == null)
    {
      sInstance = new CDAPRetrieval(context.getApplicationContext());
    }
    return sInstance;
  }

  /**
   * Fetches the branding of the stored service provider, if one has been chosen.
   *
   * @param listener told if the server no longer knows the provider; may be null
   */
  public void retrieveServiceProviderBranding(CDAPResultListener listener)
  {
    if (!Constants.contains(mContext, "com.cysadex.cp.Gamma.ServiceProviderID"))
    {
      sLog.d("No service provider chosen - no CDAP branding to retrieve");
      return;
    }
    sLog.i("Retrieve CDAP branding");
    new CDAPBrandingThread(mContext, mGzipHttpClientFactory, mCDAPUtils, listener).start();
  }

  /**
   * Fetches the list of service providers to choose from.
   */
  public void retrieveServiceProviderList()
  {
    sLog.i("Retrieve CDAP service provider list");
    new CDAPListThread(mContext, mGzipHttpClientFactory, mCDAPUtils).start();
  }

  /**
   * Gets the list of service providers: {"providers":[{"name":...,"id":...}]}, and broadcasts it
   * keyed by name.
   */
  private static class CDAPListThread extends CDAPThread
  {
    CDAPListThread(Context appContext,
                   GzipHttpClientFactory gzipHttpClientFactory,
                   CDAPURLInterface cdapUrlInterface)
    {
      mContext = appContext;
      mGzipHttpClientFactory = gzipHttpClientFactory;
      mCdapUrlInterface = cdapUrlInterface;
    }

    @Override
    public void run()
    {
      HashMap<String, ServiceProviderDetails> providers = null;
      CDAPResults result;
      try
      {
        JSONArray jProviders = new JSONObject(fetchData(mCdapUrlInterface.getCDAPUrl("list"),
                                                        mGzipHttpClientFactory))
                                   .getJSONArray("providers");
        providers = new HashMap<String, ServiceProviderDetails>();
        for (int i = 0; i < jProviders.length(); i++)
        {
          JSONObject jProvider = jProviders.getJSONObject(i);
          String name = jProvider.getString("name");
          providers.put(name, new ServiceProviderDetails(name, jProvider.getString("id")));
        }
        result = CDAPResults.CDAP_LIST_SUCCESS;
      }
      catch (Exception e)
      {
        providers = null;
        result = handleException(e);
      }

      broadcastResult(result, providers);
    }
  }
}
