package com.cysadex.cdap;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.common.io.GzipHttpClientFactory;
import com.cysadex.engine.ServiceProviderDetails;
import com.cysadex.log.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 * A request to the CDAP server, run on its own thread. Each run ends by broadcasting one result
 * (com.cysadex.cp.Gamma.CdapRequestComplete) to the login screens.
 */
public abstract class CDAPThread extends Thread
{
  /**
   * The results of a CDAP request. They travel as ordinals in the result broadcast.
   */
  public enum CDAPResults
  {
    CDAP_BRANDING_SUCCESS,
    CDAP_LIST_SUCCESS,
    CDAP_UNKNOWN_HOST,
    CDAP_CONNECTION_ERROR,
    CDAP_JSON_ERROR,
    CDAP_SERVER_ERROR,
    CDAP_DISK_WRITE_ERROR,
    CDAP_UNEXPECTED_ERROR
  }

  private static final Logger sLog = new Logger(CDAPThread.class);

  protected Context mContext;
  protected GzipHttpClientFactory mGzipHttpClientFactory;
  protected CDAPURLInterface mCdapUrlInterface;

  /**
   * GETs the given URL.
   *
   * @return the body of a 200 response
   * @throws CDAPException if the server answers with any other status
   */
  protected String fetchData(String url, GzipHttpClientFactory gzipHttpClientFactory)
                   throws IOException, CDAPException
  {
    sLog.d("CDAP request: ", url);
    HttpClient client = gzipHttpClientFactory.createHttpClient();
    HttpResponse response = client.execute(new HttpGet(url));
    int status = response.getStatusLine().getStatusCode();
    String body = EntityUtils.toString(response.getEntity());
    if (status != HttpStatus.SC_OK)
    {
      throw new CDAPException("CDAP server returned " + status);
    }
    return body;
  }

  /**
   * @return the result that reports the given failure
   */
  protected CDAPResults handleException(Exception e)
  {
    CDAPResults result;
    if (e instanceof UnknownHostException)
    {
      result = CDAPResults.CDAP_UNKNOWN_HOST;
    }
    else if (e instanceof IOException)
    {
      result = CDAPResults.CDAP_CONNECTION_ERROR;
    }
    else if (e instanceof JSONException)
    {
      result = CDAPResults.CDAP_JSON_ERROR;
    }
    else if (e instanceof CDAPException)
    {
      result = CDAPResults.CDAP_SERVER_ERROR;
    }
    else
    {
      result = CDAPResults.CDAP_UNEXPECTED_ERROR;
    }
    sLog.w("CDAP request failed: ", result, ", ", e);
    return result;
  }

  /**
   * Broadcasts the result of this request.
   *
   * @param serviceProviders the providers on offer, for CDAP_LIST_SUCCESS; otherwise null
   */
  protected void broadcastResult(CDAPResults result,
                                 HashMap<String, ServiceProviderDetails> serviceProviders)
  {
    sLog.i("CDAP request complete: ", result);
    Intent intent = new Intent("com.cysadex.cp.Gamma.CdapRequestComplete");
    intent.putExtra("com.cysadex.cp.Gamma.CdapResult", result.ordinal());
    if (serviceProviders != null)
    {
      intent.putExtra("com.cysadex.cp.Gamma.CdapList", serviceProviders);
    }
    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
  }
}
