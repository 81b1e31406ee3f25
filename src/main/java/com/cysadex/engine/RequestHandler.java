package com.cysadex.engine;

import android.content.Context;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for one CommPortal request. It runs the HTTP call, turns non-200 statuses and server
 * error codes into VVMException subclasses, and leaves the 200 body to subclasses.
 */
public abstract class RequestHandler
{
    final CommPortalSession mCommPortalSession;
    final EngineContext mContext;
    final Logger mLog;
    final Mailbox mMailbox;
    final HttpClient mHttpClient;
    final String mSession;

    /** True if this request was redirected to another server. */
    boolean mRedirected;

    protected RequestHandler(CommPortalSession commPortalSession, HttpClient httpClient, String session)
    {
        mCommPortalSession = commPortalSession;
        mContext = commPortalSession.mContext;
        mLog = commPortalSession.mLog;
        mMailbox = commPortalSession.mMailbox;
        mHttpClient = httpClient;
        mSession = session;
    }

    /**
     * Sets the socket timeout on the HTTP client.
     *
     * @throws SocketException If setting the timeout caused a SocketException to be thrown.
     */
    protected void setSocketTimeout() throws SocketException
    {
        // A 30000 ms (30 second) timeout, set on the client again before every execute.
        mCommPortalSession.setSocketTimeout(mHttpClient, CommPortalSession.SOCKET_TIMEOUT);
    }

    /**
     * Calls mHttpClient.execute(httpRequest), and processes the results of the call -- checking
     * whether they indicate a success or some sort of error. Calls the appropriate handleXXX
     * method to process results, and throws an exception if the request is unsuccessful.
     *
     * @param httpRequest The CommPortal request to run.
     * @param handleRedirects Whether to redirect requests to a different host
     * @throws VVMException If an exception occurs trying to reach the server.
     * @throws IOException If an exception occurs trying to reach the server.
     */
    void execute(HttpUriRequest httpRequest, boolean handleRedirects)
      throws VVMException, IOException
    {
        setSocketTimeout();

        // This is reset on every call, so the flag only describes this request.
        // doesErrorIndicateRedirection is what sets it.
        mRedirected = false;
        // When this is false, 302/307 responses are not followed. They come back here and go
        // through processError.
        mHttpClient.getParams().setBooleanParameter("http.protocol.handle-redirects", handleRedirects);

        HttpEntity entity = null;

        try
        {
            mLog.i("Execute request ", httpRequest.getURI());
            HttpResponse response = mHttpClient.execute(httpRequest);
            mLog.i("Execute returned from ", httpRequest.getURI());
            final int response_code = response.getStatusLine().getStatusCode();
            mLog.i("Response code ", response_code);
            entity = response.getEntity();
            // Only exactly 200 counts as success. Any other 2xx code is handled as an error.
            if (200 == response_code)
            {
                handleOKResponse(entity);
            }
            else
            {
                mLog.e("Response to ", httpRequest.getURI(), " is ", response.getStatusLine());
                processError(httpRequest, response, entity);
            }
        }

        // Convert JSONExceptions to VVMDataCorruptExceptions.
        catch (JSONException e)
        {
            // Malformed JSON in a 200 body or in an error body is reported as data corruption for
            // this session.
            throw new VVMDataCorruptException(e, mSession);
        }

        // Rethrow VVMServerErrorException and IOException without aborting the request.
        catch (VVMServerErrorException e)
        {
            // The finally block still drains the entity on these paths.
            throw e;
        }
        catch (IOException e)
        {
            throw e;
        }

        // For any other VVMException, make sure to abort the HTTP Request.
        catch (VVMException e)
        {
            // Aborting drops the connection rather than reading the rest of the body.
            httpRequest.abort();
            throw e;
        }

        // For any RuntimeException, make sure to abort the HTTP Request.
        catch (RuntimeException e)
        {
            httpRequest.abort();
            throw e;
        }

        finally
        {
            mLog.i("RequestHandler finally");

            // entity is null when execute threw before a response arrived, or when the response
            // has no body.
            if (entity != null)
            {
                try
                {
                    // This runs on success and on every exception path, after any abort.
                    entity.consumeContent();
                }

                // Ignore this, the data isn't needed.
                catch (IOException ioe)
                {
                    mLog.i("Caught IOException trying to consume data, skip it");
                }
            }
        }
    }

    /**
     * Process HTTP errors.
     *
     * @throws IOException If an error occurs trying to reach the server.
     * @throws JSONException if the error JSON was corrupt.
     */
    void processError(HttpUriRequest httpRequest, HttpResponse response, HttpEntity entity)
      throws IOException, VVMException, JSONException
    {
        mLog.d("Processing error, entity: ", entity);
        String errStr = null;

        // Content-format url encoded can just be parsed directly
        if ((entity != null) && (URLEncodedUtils.isEncoded(entity)))
        {
            // The first "error" field throws through processErrorString. If there is no such
            // field, the method returns normally, whatever the status code was.
            for (NameValuePair nvp : URLEncodedUtils.parse(entity))
            {
                String fieldName = nvp.getName();
                String fieldValue = nvp.getValue();
                mLog.i("Got response: ", fieldName,"=",fieldValue);
                if ("error".equals(fieldName))
                {
                    processErrorString(null, fieldValue, mSession);
                }
            }

            // A non-200 URL-encoded response with no "error" field is therefore treated as
            // handled.
            return;
        }

        // Not url encoded, so read the body as text.
        String errBody = "";

        // errBody stays "" when there is no entity.
        if (entity != null)
        {
            InputStream in = entity.getContent();

            // Lines are rejoined with '\n', including one after the last line. The bytes are
            // decoded with the platform default charset.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in)))
            {
                mLog.d("Fetching error response");

                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null)
                {
                    sb.append(line);
                    sb.append('\n');
                    mLog.e("Response body: ", line);
                }
                errBody = sb.toString();
            }
            finally
            {
                if (in != null)
                {
                    in.close();
                }
            }
        }

        final int response_code = response.getStatusLine().getStatusCode();

        // Only 403, 400 and 404 get their own handling. 400 is the only status that can return
        // without throwing, and only when handle400Response doesn't throw.
        switch (response_code)
        {
            case HttpStatus.SC_FORBIDDEN:
                mLog.d("403 FORBIDDEN, treating as bad credentials");
                throw new VVMBadCredentialsException();
            case HttpStatus.SC_BAD_REQUEST:
                mLog.d("400 BAD REQUEST");
                handle400Response(errBody, mContext, mMailbox.mSICos, mSession);
                return;
            case HttpStatus.SC_NOT_FOUND:
                mLog.d("404 NOT FOUND, treating as session expiry");
                throw new VVMSessionExpiredException(mSession);
            default:
                // Every other status ends up here, including 302/307 when redirects are off. It
                // becomes a VVMServerErrorException carrying the status line.
                errStr = response.getStatusLine().toString();
                break;
        }

        throw new VVMServerErrorException(errStr);
    }

    /**
     * Handle a 400 response.
     */
    protected void handle400Response(String errBody, Context context, SICos oldCos, String session)
      throws VVMException
    {
        // Overridable, so a subclass can handle a bad request its own way.
        DatatypesToSend.handleBadRequest(context, errBody, oldCos, session);
    }

    /**
     * Extract redirection information for CommPortal's 302 (or 307) responses.
     */
    protected void doesErrorIndicateRedirection(HttpUriRequest httpRequest, HttpResponse response)
    {
        final int response_code = response.getStatusLine().getStatusCode();

        // Only 302 and 307 are considered. Any other status leaves the session and mRedirected
        // unchanged.
        if ((HttpStatus.SC_MOVED_TEMPORARILY != response_code) &&
            (HttpStatus.SC_TEMPORARY_REDIRECT != response_code))
        {
            return;
        }

        if (!response.containsHeader("Location"))
        {
            return;
        }

        Header[] location = response.getHeaders("Location");

        try
        {
            // Only the first Location header is used.
            String loc = location[0].getValue();
            mLog.i("Login redirected to ", loc);
            // If the Location is malformed, parsing fails here before anything is changed. Host,
            // SSL setting and mRedirected all keep their old values.
            URI uri = new URI(loc);
            // This writes to the shared session, so later requests go to the new host. The port
            // and path of the Location are dropped, and a relative Location gives a null host.
            mCommPortalSession.mHost = uri.getHost();
            boolean useSSL = "https".equalsIgnoreCase(uri.getScheme());
            mCommPortalSession.setUseSSL(useSSL);
            mRedirected = true;
        }
        catch (URISyntaxException e)
        {
            mLog.e("Unable to process Location url, exception: ", e);
        }
    }

    protected void processErrors(String indication, JSONArray errors, String session) throws JSONException, VVMException
    {
        // processErrorString always throws, so only errors[0] is ever handled. An empty array
        // returns normally, and an entry without "type" throws JSONException.
        for (int i = 0, j = errors.length(); i < j; i++)
        {
            JSONObject err = errors.getJSONObject(i);
            String errStr = err.getString("type");
            processErrorString(indication, errStr, session);
        }
    }

    /**
     * Always throws. indication may be null, as it is on the URL-encoded path.
     */
    protected void processErrorString(String indication, String errStr, String session) throws VVMException
    {
        mLog.i("Error response: ", errStr);
        // These three codes are mapped before the analytics event, so they are never reported to
        // analytics.
        if ("authenticationFailed".equals(errStr) || "expiredToken".equals(errStr))
        {
            throw new VVMBadCredentialsException();
        }
        else if ("sessionExpired".equals(errStr))
        {
            mLog.w("Expiring session and throwing exception");
            // The session is marked expired before callers see the exception.
            mCommPortalSession.sessionExpired(indication, session);
            throw new VVMSessionExpiredException(session);
        }
        else if ("retryLimitExceeded".equals(errStr))
        {
            throw new VVMLoginRetryExceededException();
        }
        else
        {
            AnalyticsAgent.logServiceEvent(
                    "SYS EAS CP error", "Error", errStr, "Indication", indication);
            if ("accountBlocked".equals(errStr))
            {
                throw new VVMAccountBlockedException();
            }
            else if ("unknownDataType".equals(errStr) || "applicationVersionTooOld".equals(errStr))
            {
                throw new VVMMaybeUpgradeException();
            }
            else if ("noSuchObject".equals(errStr))
            {
                throw new VVMNoSuchObjectException(indication);
            }
            else if ("serviceUnavailable".equals(errStr))
            {
                throw new VVMServerBusyException();
            }
            else if ("selfProvInProgress".equals(errStr))
            {
                throw new VVMSelfProvInProgressException();
            }
            else if ("selfProvTerminallyFailed".equals(errStr))
            {
                throw new VVMSelfProvTerminallyFailedException();
            }
            else if ("selfProvTemporarilyFailed".equals(errStr))
            {
                throw new VVMSelfProvTempFailedException();
            }
            else if ("selfProvUnknownState".equals(errStr))
            {
                throw new VVMSelfProvUnknownStateException();
            }
            else if ("invalidParameters".equals(errStr))
            {
                throw new VVMInvalidParametersException();
            }
            // Any code not listed above becomes a VVMServerErrorException carrying the raw code.
            throw new VVMServerErrorException(errStr);
        }
    }

    /**
     * Handle the HTTP OK result. This method should be overridden in
     * subclasses to process the response.
     *
     * @param entity The result.
     */
    abstract void handleOKResponse(HttpEntity entity) throws IOException, VVMException, JSONException;
}
