package com.cysadex.call;

import com.cysadex.log.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Class to test if we are behind a Captive Portal.
 * There are various complex ways to do this robustly. Our (simple) method here is to make a
 * request to a "no-redirects" URL. If it replies with HTTP result code 204, then we should
 * be reasonably safe to assume no redirection.
 *
 * We run the test using Google's "no-redirects" URL.
 */
public class CaptivePortalCheck
{
    private static final Logger sLog = new Logger(CaptivePortalCheck.class);

    public static final String TEST_URL_STRING = "http://www.gstatic.com/generate_204";
    public static final int TEST_URL_EXPECTED_RESPONSE = HttpURLConnection.HTTP_NO_CONTENT;
    private static final int TEST_URL_SOCKET_TIMEOUT_MS = 10000;

    public boolean inPortal()
    {
        sLog.i("Checking for Captive Portal");
        boolean inPortal = false;
        HttpURLConnection conn = null;
        try
        {
            URL url = new URL(TEST_URL_STRING);
            conn = (HttpURLConnection)url.openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(TEST_URL_SOCKET_TIMEOUT_MS);
            conn.setReadTimeout(TEST_URL_SOCKET_TIMEOUT_MS);
            conn.setUseCaches(false);
            try
            {
                conn.getInputStream(); // must call getInputStream to end up with full response. Don't care what we get.
            }
            catch (IOException ignored)
            {
                // error status codes throw here; the response code is still checked below
            }

            int responseCode = conn.getResponseCode();
            if (responseCode != TEST_URL_EXPECTED_RESPONSE)
            {
                inPortal = true;
                // redirect, credential failure code, or some other error - we assume we will need to auth on the
                // Captive Portal
            }

            sLog.i(inPortal ? "Inside captive portal" : "Live internet connection");
        }
        catch (IOException e)
        {
            // Network failure, we'll maybe have to assume we're not a Captive Portal (?)
            sLog.i("Probably not a portal: ", e);
        }
        finally
        {
            if (conn != null)
            {
                conn.disconnect();
            }
        }
        return inPortal;
    }
}
