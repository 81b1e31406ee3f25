/*
 * Retrieves PPS provisioning data with an HTTP GET to the branded provisioning server. The query
 * carries the directory number, the basic engine parameters and either a password or a cached
 * account token. getPPSData builds two parameter lists, one real and one with the secret masked,
 * and turns both into URLs. An anonymous Poster's doXMLGET follows 301/302 redirects and, on a
 * 200, passes a UTF-8 reader of the body to the supplied PPSHandler. Only the masked URL is ever
 * logged.
 */
package com.cysadex.call;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.common.Utils;
import com.cysadex.engine.AuthenticationUtils;
import com.cysadex.engine.EngineContext;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PPSData;
import com.cysadex.util.Strings;
import com.cysadex.vm.exceptions.PPSRetrievalException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.koin.java.KoinJavaComponent;

/**
 * Fetches PPS data from the provisioning server over HTTP.
 */
public class HttpLayer
{
    private static final Logger sLog = new Logger(HttpLayer.class);

    private final EngineContext mContext;
    private final String mUserName;

    private final BrandingUtils mBrandingUtils = KoinJavaComponent.get(BrandingUtils.class);

    /**
     * Both limits are in milliseconds (60 seconds). setupConnection applies them separately to
     * connect and read, so each hop of a request can wait up to two minutes.
     */
    public static final int CONNECT_TIMEOUT = 60000;
    public static final int READ_TIMEOUT = 60000;

    public HttpLayer(EngineContext context, String userName) {
        mContext = context;
        mUserName = userName;
    }


     private void setupConnection(HttpURLConnection connection) {
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestProperty("accept", "text/xml");
    }


    public PPSData getPPSData(final PPSHandler handler, String password)
            throws IOException, PPSRetrievalException {
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(8);
        params.add(new BasicNameValuePair("DirectoryNumber", mUserName));
        AuthenticationUtils.addBasicParams(params, mContext);

        // In some cases we want to hide the password or PAT in the log
        List<BasicNameValuePair> paramsForLog = (ArrayList<BasicNameValuePair>)params.clone();

        // The log list is copied before any secret is added, so both lists share the identifying
        // parameters and differ only in the last entry.
        if(!Strings.isEmpty(password))
        {
            sLog.d("Got a password, use it");
            params.add(new BasicNameValuePair("Password", password));
            paramsForLog.add(new BasicNameValuePair("Password", "**removed**"));
        }
        else{
            sLog.d("No password, so use PAT");
            AccountManager am = AccountManager.get(mContext);
            // peekAuthToken only reads a cached token and can give null, which is added to the
            // request unchanged.
            String token = am.peekAuthToken(new Account(mUserName, Constants.ACCOUNT_TYPE), Constants.ACCOUNT_TYPE);

            params.add(new BasicNameValuePair("Encrypted", token));
            // An empty token is logged as empty, while null and any real token are logged as
            // masked. The log entry is named Password although the request uses Encrypted.
            String tokenForLog = (token != null && token.length() == 0) ? "" : "**removed**";
            paramsForLog.add(new BasicNameValuePair("Password", tokenForLog));
        }

        sLog.i("Request: ", paramsForLog);

        // The real URL drives the request and the masked one appears only in the failure log.
        // handleResult wraps the body in a BufferedReader and leaves parsing to the handler with
        // the SIP PPS config type.
        return new Poster<PPSData>(urlFromParams(params),
                                   urlFromParams(paramsForLog)) {
            @Override
            protected PPSData handleResult(Reader entity)
                    throws PPSRetrievalException, IOException {
                sLog.i("Got PPSData from the server");
                return handler.handle(mContext,
                                      new BufferedReader(entity),
                                      new PPSConfigType.SipPs());
            }
        }.doXMLGET();
    }

    /**
     * For DirectoryNumber=123 and Password=a b this yields the server URL followed by
     * ?DirectoryNumber=123&Password=a+b, with values form-encoded as UTF-8.
     */
    private URL urlFromParams(List<BasicNameValuePair> params)
            throws MalformedURLException, PPSRetrievalException {
        String urlStr = mBrandingUtils.getProvisioningServerUrl() +
                        "?" + URLEncodedUtils.format(params, "UTF-8");

        return new URL(urlStr);
    }

    /**
     * Performs a GET and hands the response to {@link #handleResult(Reader)}.
     *
     * @param <T> the type implied by the executor of a request
     */
    class Poster<T>{

        /**
         * Not final because each redirect replaces it before doXMLGET recurses, while mLogUrl
         * keeps the original masked URL.
         */
        private URL mUrl;
        private final URL mLogUrl;

        Poster(URL url, URL logUrl) {
            mUrl = url;
            mLogUrl = logUrl;
        }

        /**
         * Executes the params set during construction.
         * @return the operation result
         * @throws IOException if execution failed, in the case that a 200 wasn't returned
         */
        public T doXMLGET() throws IOException, PPSRetrievalException {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) mUrl.openConnection();
                setupConnection( connection);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", Utils.getUAString(mContext));
                int code = connection.getResponseCode();

                // Follow the redirect
                if (code == 302 || code == 301) {
                    sLog.d("Received a redirect");
                    // Each redirect recurses with the Location header as the new URL. This call's
                    // finally block still disconnects its own connection once the recursive call
                    // returns.
                    mUrl = new URL(connection.getHeaderField("Location"));
                    return doXMLGET();
                } else if (code == 200) {
                    try {
                        return handleResult(new InputStreamReader(connection.getInputStream(),
                                                                  "UTF-8")
                        );
                    } catch (UnsupportedEncodingException e) {
                        // Should never happen - java specs define utf-8 as always present
                        // So catch it and let it fail with a data parse error
                    }
                } else {
                    // HttpResponseException is an IOException, so the catch below logs it with the
                    // masked URL and rethrows it.
                    throw new HttpResponseException(code,
                                                    connection.getResponseMessage());
                }
            } catch (MalformedURLException e) {
                // This catch must stay before the IOException one because MalformedURLException is
                // its subclass. It wraps the error so that callers see a plain IOException.
                sLog.exception("Passed bad URL to redirect to", e);
                throw new IOException(e);
            } catch (IOException e) {
                sLog.exception("Failed to GET " + mLogUrl, e);
                throw e;
            } finally {
                if(connection != null) {
                    connection.disconnect();
                }
            }
            // Reached only when the UTF-8 reader could not be created, so the caller gets null
            // instead of data.
            return null;
        }

        /**
         * @param reader  the resulting stream from the GET call
         * @return a type derived from the connection
         */
        protected T handleResult(Reader reader) throws PPSRetrievalException, IOException {
            return null;
        }
    }
}
