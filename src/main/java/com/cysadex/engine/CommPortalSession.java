package com.cysadex.engine;

import android.database.Cursor;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsParams;
import com.cysadex.calljump.CallJumpCallback;
import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Utils;
import com.cysadex.common.io.NotingDelegatedSocketFactory;
import com.cysadex.log.Logger;
import com.cysadex.util.EasHelper;
import com.cysadex.util.Strings;
import com.cysadex.vm.cache.Caches;
import com.cysadex.vm.cache.MessageBody;
import com.cysadex.vm.cache.VVMMessageNotFoundException;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.koin.java.KoinJavaComponent;

/**
 * Represents a session with the CommPortal servers. It manages the login,
 * storing of the session variable, logout, connection to the correct host and
 * so on.
 *
 */
public class CommPortalSession
{
    static final int CONNECTION_TIMEOUT = 30000;
    static final int SOCKET_TIMEOUT = 30000;
    static final int JUMP_REQUEST_SOCKET_TIMEOUT = 3000;
    
    private final String                            mMailboxNumber;
    protected final EngineContext                   mContext;
    protected final Mailbox                         mMailbox;
    protected String                                mHost;
    private final String                            mCust;
    protected String                                mSession; // if null, assume there is none
    protected Boolean                               mUseSSL;
    protected boolean                               mIOErrorOnPreviousRequest;
    CommPortalVersion                               mLatestAPIVersion;

    protected final List<CommPortalThread>          mOwners = new ArrayList<CommPortalThread>();
    protected final Logger                          mLog;
    protected final String                          mVersion;
    private final String                            mCometVersion;
    private final Caches                            mCacheFactory;
    private final EasHelper                         mEasHelper;
    private String                                  mUAString;

    
    CommPortalSession(EngineContext context, Mailbox mailbox, String host, String cust, String mailboxNumber)
    {
        mMailbox = mailbox;
        mHost = host;
        mCust = cust;
        mMailboxNumber = mailboxNumber;
        mContext = context;
        
        mLog = new Logger(CommPortalSession.class, mMailboxNumber);
        
        // Ask the branding for the version of commportal that we want to support
        BrandingUtils brandingUtils =
                KoinJavaComponent.<BrandingUtils>get(BrandingUtils.class);
        mVersion = brandingUtils.getCPVersion();
        mCometVersion = brandingUtils.getCPCometVersion();
        mLog.i("Creating CommPortalSession: ", hashCode(), " Host: ", mHost, " Cust: ", mCust);
        
        mCacheFactory = mContext.getCaches();
        
        mEasHelper = new EasHelper(mContext);
    }
    
    
    /**
     * The owner list is guarded by its own monitor, not by this object, so these calls never wait
     * on a network request holding the session lock.
     */
    public void addOwner(CommPortalThread owner)
    {
        synchronized(mOwners)
        {
            mOwners.add(owner);
        }
    }
    
    public void removeOwner(CommPortalThread owner)
    {
        synchronized(mOwners)
        {
            mOwners.remove(owner);
        }
    }
    
    /**
     * Looked up from branding once and cached. A value set through setUseSSL takes precedence, and
     * the result also picks the socket-factory scheme used by getSocket.
     */
    boolean useSSL()
    {
        // if not set, look it up and set
        if (mUseSSL == null)
        {
            BrandingUtils brandingUtils = KoinJavaComponent.<BrandingUtils>get(BrandingUtils.class);
            mUseSSL = brandingUtils.useCommPortalOverSSL();
        }
        mLog.d(mUseSSL ? "Using SSL" : "Not using SSL");
        return mUseSSL;
    }
    
    /**
     * Sets whether SSL should be used for connections to CommPortal
     */
    void setUseSSL(boolean useSSL)
    {
        mUseSSL = useSSL;
    }

    /**
     * Can be used to find the underlying socket that most recently used by
     * the passed in http client.
     */
    protected Socket getSocket(HttpClient httpClient)
    {
        SchemeRegistry schemes = httpClient.getConnectionManager().getSchemeRegistry();
        String scheme = useSSL() ? "https" : "http";
        // Requires the scheme's socket factory to be a NotingDelegatedSocketFactory, or the cast
        // throws ClassCastException. May return null when no socket has been opened yet.
        NotingDelegatedSocketFactory factory = (NotingDelegatedSocketFactory)(schemes.getScheme(scheme).getSocketFactory());
        return factory.getLastSocket();
    }
    
    /**
     * Clean up the connection; close sockets etc and return.
     * This can be called from any thread.
     */
    void destroy(HttpClient httpClient)
    {
        mLog.i("destroy() called");
        interruptIO(httpClient);
        
        // Shutting down an HTTP client is long running, so we do it in an AsyncTask.
        new ShutDownConnectionAsyncTask().execute(httpClient);
    }
    
    /**
     * Interrupts IO on connections with CommPortal. It will wake a thread 
     * sitting in a socket read. This can be called from any thread but
     * returns immediately.
     */
    void interruptIO(HttpClient httpClient)
    {
        mLog.i("Interrupt IO");
        
        // Shutting down the socket input wakes up a thread blocked reading.
        Socket socket = getSocket(httpClient);
        if (socket != null)
        {
            // A failure to shut down input is ignored; the background shutdown still runs in
            // destroy.
            try
            {
                mLog.d("shutdown socket");
                socket.shutdownInput();
            }
            catch (IOException e)
            {
            }
            
            // Only the input is shut down; the socket itself is not closed here.
        }
    }

    String getUAString()
    {
        if (mUAString == null)
        {
            mUAString = Utils.getUAString(mContext);
        }
        return mUAString;
    }

    /**
     * True whenever no session is held, including after logout or expiry.
     */
    public synchronized boolean needsLogin()
    {
        return mSession == null;
    }
    
    private String getLoginUrlPath()
    {
        return ("/login?version=" + mVersion);
    }
    
    /**
     * Sends an unauthenticated form post ("false" means no session cookie) to the login or
     * validation path.
     */
    private void sendAuthenticationRequest(RequestHandler requestHandler, String urlPath, List<BasicNameValuePair> params) throws ClientProtocolException, IOException, VVMException
    {
        // Try at most 6 times; otherwise we risk entering an infinite loop if something goes wrong
        int attempts = 0;

        // Repeats only while the handler reports a redirect. The URL is rebuilt from mHost on
        // every pass. attempts is 1 on the first pass and the loop continues while it is at most
        // 5, so at most 6 requests are sent.
        do
        {
            attempts ++;
            mLog.i("Login/validate to ", mHost, " customisation ", mCust);
            String url = getProtocol() + mHost + getCustomizationUrlPath() + urlPath;
            mLog.d("Open URL ", url);
            HttpPost post = new HttpPost(url);

            post.setHeader("User-Agent", getUAString());
            post.setHeader("Content-type", "application/x-www-form-urlencoded");
            post.setHeader("Cache-Control", "No-Transform");
            // Runs on every pass, on a fresh copy of the caller's params for this request.
            List<BasicNameValuePair> requestParams = new ArrayList<BasicNameValuePair>(params);
            AuthenticationUtils.addBasicParams(requestParams, mContext);

            String clientVersion = KoinJavaComponent.<BrandingUtils>get(BrandingUtils.class).getVersion();
            BasicNameValuePair contextInfo = new BasicNameValuePair("ContextInfo", "version=" + clientVersion);
            requestParams.add(contextInfo);
            post.setEntity(new UrlEncodedFormEntity(requestParams));

            requestHandler.execute(post, false/*noSession*/);
        } while (requestHandler.mRedirected && (attempts <= 5));
    }
  
    private String getCustomizationUrlPath()
    {
        // An empty or null customisation adds no path segment, so URLs go straight from host to
        // path.
        return Strings.isEmpty(mCust) ? "" : ("/" + mCust);
    }


    public synchronized void loginWithPassword(String password, HttpClient httpClient) throws ClientProtocolException, IOException, VVMException, JSONException
    {
        LoginRequestHandler requestHandler = new LoginRequestHandler(this, httpClient);
        mLog.i("Login with username (", mMailboxNumber, ") and password");

        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("DirectoryNumber", mMailboxNumber));
        params.add(new BasicNameValuePair("Password", password));

        sendAuthenticationRequest(requestHandler, getLoginUrlPath(), params);
    }


    public synchronized void loginWithToken(String token, HttpClient httpClient) throws ClientProtocolException, IOException, VVMException
    {
        LoginRequestHandler requestHandler = new LoginRequestHandler(this, httpClient);
        mLog.i("Login with token");
        
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("Encrypted", token));
        
        sendAuthenticationRequest(requestHandler, getLoginUrlPath(), params);
    }

    /**
     * Not synchronized, unlike the login methods. The token is URL-encoded before it goes into the
     * query.
     */
    public void validateToken(String token, HttpClient httpClient) throws ClientProtocolException, IOException, VVMException
    {
        RequestHandler requestHandler = new ValidateTokenRequestHandler(this, httpClient, null);
        String parameters = "/validatePat?DirectoryNumber=" +
                    mMailboxNumber + "&Encrypted=" + URLEncoder.encode(token, "UTF-8");

        sendAuthenticationRequest(requestHandler, parameters, new ArrayList<BasicNameValuePair>());
    }


    synchronized void logout(final String sessionRequesting, final String reason, Object... params)
    {
        // Only the current session is logged out. A request naming an older session is logged and
        // ignored, so a stale thread cannot end a newer login.
        if (mSession == null)
        {
            mLog.i("No session - request log out from: " , sessionRequesting);
        }
        else if (mSession.equals(sessionRequesting))
        {
            // Log an analytics event for this logout.
            final int numberParams = params.length;
            AnalyticsParams analyticsParams = new AnalyticsParams((numberParams / 2) + 1);
            analyticsParams.put("Reason", reason);
            for (int i = 0; i < numberParams; i += 2)
                analyticsParams.put(String.valueOf(params[i]), params[i+1]);
            
            AnalyticsAgent.logEvent("SYS logout", analyticsParams);
            
            // Send a request to the server but don't wait for a reply. We don't
            // bother checking the reply so it doesn't matter if it fails or
            // if we lost the connection and are waiting to reconnect. The 
            // server will end the session in any case.
            final HttpClient httpClient = mContext.createHttpClient();
            mLog.i("Log out from ", mHost, "/", mCust, "/", mSession, " due to ", reason);
            
            try
            {
                final String url = getBaseSessionUrl().append("logout").toString();
                // Capture the session and build the request now, as the session is
                // cleared below before the logout thread runs.
                final String session = mSession;
                final HttpGet logoutGet = basicGet(url);
                Thread thread = new Thread("CommPortal Logout Thread " + session)
                {
                    public void run()
                    {
                        try
                        {
                            new RequestHandler(CommPortalSession.this, httpClient, session)
                            {
                                void handleOKResponse(HttpEntity response) throws IOException, VVMException
                                {
                                    mLog.i("Logout complete");
                                }
                            }.execute(logoutGet, true/*sendSession*/);
                        }
                        catch (Exception e)
                        {
                            mLog.exception("Hit error logging out", e);
                        }
                        
                        httpClient.getConnectionManager().shutdown();
                    }
                };
                thread.start();
            }
            catch (VVMSessionExpiredException e)
            {
                mLog.i("Session expired when logging out from ", mSession);
            }
            
            // We are now logged out.
            mSession = null;
        }
        else
        {
            mLog.i("Changed session: requested logout for: ", sessionRequesting, " now using: ", mSession);
        }
    }

    String getHost()
    {
        return mHost;
    }
    
    
    /**
     * Builds up the data for one or more service indications then posts it
     * to data.js with one request.
     */
    public void postServiceIndications(ArrayList<ServiceIndicationToSend> sis, HttpClient httpClient)
            throws IOException, VVMException
    {
        // An empty list sends nothing.
        if (!sis.isEmpty())
        {
            String specifiedVersion = null;
            // All our service indications are in the form {"data": [<one or more json
            // blocks separated by commas>]}. Build up the indications that we need 
            // and post them in one go.
            StringBuilder postData = new StringBuilder("{\"data\":[");
            boolean isFirst = true;
            // The request carries a single version. A required version equal to mVersion is
            // ignored. Of the others, the last one seen wins, and a conflict is only logged. For
            // example, requirements of null, "9.1" and "9.2" send everything as "9.2".
            for (ServiceIndicationToSend aSi : sis)
            {
                // Some service indications have a specific version required -
                // check if that's the case for this service indication
                String requiredVersion = aSi.specificVersion();
                
                // If an indication has a specific version requirement then the
                // whole request is sent with that version. Warn if multiple
                // different versions are specified.
                if ((requiredVersion != null) && 
                    (!mVersion.equals(requiredVersion)))
                {
                    if ((specifiedVersion != null) && 
                        (!specifiedVersion.equals(requiredVersion)))
                    {
                        mLog.e("Multiple versions specified... ", specifiedVersion, " ", requiredVersion);
                    }
                    
                    specifiedVersion = requiredVersion;
                }
                
                if (isFirst)
                {
                    isFirst = false;
                }
                else
                {
                    postData.append(",");
                }
                
                aSi.appendPostData(postData);
            }
                
            // Build up our final data
            postData.append("]}");
            
            if (specifiedVersion == null)
            {
                specifiedVersion = mVersion;
            }
            
            // Do the service indication posting
            postSIBody(postData.toString(), httpClient, "data.js", specifiedVersion);
        }
    }

    /**
     * Send an indication to the server
     */
    public void postServiceIndication(
            ServiceIndicationToSend serviceIndication, HttpClient httpClient, String sendTo)
            throws VVMException, IOException
    {
        // Find the version - if this SI has an specific version specified
        // then use that, otherwise the current version.
        String specifiedVersion = serviceIndication.specificVersion();
        if (specifiedVersion == null)
        {
            specifiedVersion = mVersion;
        }

        postServiceIndication(serviceIndication, httpClient, sendTo, specifiedVersion);
    }
    
    public void postServiceIndication(
            ServiceIndicationToSend serviceIndication,
            HttpClient httpClient,
            String sendTo,
            String version)
            throws VVMException, IOException
    {
        // Build up our data
        StringBuilder postData = new StringBuilder("{\"data\":[");
        serviceIndication.appendPostData(postData);
        postData.append("]}");

        postSIBody(postData.toString(), httpClient, sendTo, version);
    }
    
    
    private void postSIBody(
            String data,
            HttpClient httpClient,
            String postTarget,
            String version) throws IOException, VVMException
    {
        // For POST requests we send an additional parameter telling the
        // server to send any error response immediately.
        String urlPath = new StringBuilder(postTarget)
                .append("?returnerrorsnow=true")
                .append("&version=")
                .append(version).toString();
        postSIBody(data, httpClient, urlPath, true);
    }

    void postSIBody(
            String data,
            HttpClient httpClient,
            String postTarget,
            boolean isJsonResponse) throws IOException, VVMException
    {
        mLog.server("postSIBody to ", mHost, "/", mCust);
        String session;
        String url;
        // Reads the URL and the session together under the lock so both come from the same
        // session. The request itself runs outside the lock, so a slow server cannot block login,
        // logout or expiry on other threads.
        synchronized (this)
        {
            url = getBaseSessionUrl().append(postTarget).toString();
            session = mSession;
        }
        HttpPost post = new HttpPost(url);
        setCommonHeaders(post);
        post.setHeader("Content-Type", "application/json");
        // Bodies carrying a security datatype or the text "Contact" are kept out of the log.
        // Everything else is logged in full.
        if (data.contains(DatatypesToSend.MESSAGE_SECURITY.getDatatype()))
        {
            mLog.server("Body: *** hidden as contains password ***");
        }
        else if (data.contains("Contact"))
        {
            mLog.server("Body: *** hidden as contains names, see above for details ***");
        }
        else
        {
            mLog.server("Body: ", data);
        }
        StringEntity postEntity = new StringEntity(data, "UTF-8");
        post.setEntity(postEntity);
        
        // For ordinary SIs, we will receive a JSON response, so we use a RequestHandler
        // to parse this response. Otherwise a NonJsonRequestHandler is used.
        if (isJsonResponse) {
            RequestHandler requestHandler = new RequestHandler(this, httpClient, session)
            {
                @Override
                void handleOKResponse(HttpEntity response) throws IOException, VVMException, JSONException
                {
                    mLog.d("got OK response from server");
                }
            };
            requestHandler.execute(post, true);
        } else {
            NonJsonRequestHandler nonJsonRequestHandler =
                new NonJsonRequestHandler(this, httpClient, session)
                {
                    @Override
                    void handleOKResponse(HttpEntity response) throws IOException, VVMException, JSONException
                    {
                        mLog.d("got OK response from server");
                    }
                };
            
            nonJsonRequestHandler.execute(post, true);
        }
    }
    
    public void uploadCriticalErrorToSas(HttpClient httpClient, String subject, String contents) throws IOException, VVMException
    {
        mLog.d("uploadCriticalErrorToSas");
            
        // Create the context info we're going to use - note we need to URL-encode it as it may contain special characters
        String jsonText = "version=" +
                KoinJavaComponent.<BrandingUtils>get(BrandingUtils.class).getCPVersion() +
                "&summary=" + subject +
                "&details=" + contents +
                "&error=1";
            
        String url;
        String session;
        synchronized (this)
        {
            url = getBaseSessionUrl()
                    .append("line/clientlog.gif?ContextInfo=")
                    .append(URLEncoder.encode(jsonText)).toString();
            session = mSession;
        }
        new RequestHandler(this, httpClient, session)
        {
            @Override
            void handleOKResponse(HttpEntity response) throws IOException, VVMException
            {
                mLog.i("Diags successfully uploaded to SAS");
            }
        }.execute(basicGet(url), true /* sendSession */);  
    }

    /**
     * Returns whatever the handler stored from the response after execute returns.
     */
    public String getToken(HttpClient httpClient) throws IOException, VVMException
    {
        mLog.i("Get token from ", mHost, " customisation ", mCust, " for ", mMailbox);
        String url;
        String session;
        synchronized (this)
        {
            url =
                getBaseSessionUrl()
                    .append("token?returnerrorsnow=true&version=")
                    .append(mVersion)
                    .append("&Password=*&AllowCapTokenGeneration=RememberMe&Capabilities=RememberMe")
                    .toString();
            session = mSession;
        }
        TokenRequestHandler requestHandler = new TokenRequestHandler(this, httpClient, session);
        requestHandler.execute(basicGet(url), true /*sendSession*/);
    
        return requestHandler.mToken;
    
    }

    /**
     * Jumps the given call to another number.
     */
    public CallJumpCallback.CallJumpStatus jumpCall(
            String number,
            String callId,
            String alertInfo,
            HttpClient httpClient)
                throws IOException, JSONException, VVMException
    {
        mLog.d("jump call ", callId, " to ", number, " on ", mHost, "/", mCust);        
        
        // A null alertInfo is sent as an empty string.
        final String alertInfoValue = (alertInfo == null) ? "" : alertInfo ;
        String requestString = "{\"objectType\":\"SingleStepTransferCall\"," +
             "\"activeCall\":{\"callID\":\"" + callId + "\",\"deviceID\":\"" + mMailboxNumber + "\"}," +
              "\"extensions\":{\"privateData\":{\"private\":" +
                               "{\"callJumpTargetType\":\"number\",\"targetAlertInfo\":" +
                               "\"" + alertInfoValue + "\"}}}," +
              "\"transferredTo\":\"" + number + "\"," +
              "\"reason\":\"singleStepTransfer\"}";
        mLog.d("request: ", requestString);
        String url;
        String session;
        synchronized (this)
        {
            url =
                getBaseSessionUrl()
                    .append("line/")
                    .append("action.js")
                    .append("?returnerrorsnow=true&version=")
                    .append("7.3")
                    .append("&request=" + URLEncoder.encode(requestString))
                    .toString();
            session = mSession;
        }
        JumpCallRequestHandler requestHandler = new JumpCallRequestHandler(this, httpClient, session);
        requestHandler.execute(basicGet(url), true /*sendSession*/);
        mLog.d("returning jump result ", requestHandler.mJumpResult);
        AnalyticsAgent.logEvent("Jump complete", "State", requestHandler.mJumpResult);
        return requestHandler.mJumpResult;  
    }
    
    
    public String fetchCTDCallID(
            String callingDevice,
            String calledDirectoryNumber,
            HttpClient httpClient)
                throws IOException, VVMException 
    {
        mLog.d("Make CTD call between ", callingDevice, " and ", calledDirectoryNumber, " on ", mHost, "/", mCust);        
        
        String session;
        String url;
        synchronized (this)
        {
            url =
                getBaseSessionUrl()
                    .append("line/")
                    .append("action.js")
                    .append("?returnerrorsnow=true&version=")
                    .append(mVersion)
                    .append("&request=" +
                            URLEncoder.encode("{\"objectType\":\"MakeCall\"," +
                                               "\"callingDevice\":\"" + callingDevice + "\"," +
                                               "\"calledDirectoryNumber\":\"" + calledDirectoryNumber + "\"," +
                                               "\"autoOriginate\":\"prompt\"}"))
                    .toString();
            session = mSession;
        }
        CTDMakeCallRequestHandler requestHandler = new CTDMakeCallRequestHandler(this, httpClient, session);
        
        requestHandler.execute(basicGet(url), true /*sendSession*/);
        return requestHandler.mCallId;  
    }

    public void endCTDCall(String callID, String deviceID, HttpClient httpClient)
            throws IOException, JSONException, VVMException
    {
        mLog.d("End CTD call with call ID ", callID, " on ", mHost, " customisation ", mCust);

        String session;
        String url;
        synchronized(this)
        {
            session = mSession;
            url =
                getBaseSessionUrl()
                    .append("line/").append("action.js")
                    .append("?returnerrorsnow=true&version=")
                    .append(mVersion)
                    .append("&request=" +
                            URLEncoder.encode("{\"objectType\":\"EndCall\"," +
                                    "\"connectionToBeCleared\":" +
                                           "{\"callID\":\"" + callID + "\"," +
                                             "\"deviceID\":\"" + deviceID + "\"}}"))
                    .toString();
        }
        CTDEndCallRequestHandler requestHandler =
                new CTDEndCallRequestHandler(this, httpClient, session);  
        requestHandler.execute(basicGet(url), true /*sendSession*/);
    }

    /**
     * Pushes the server's API version to every holder that builds version-dependent requests. The
     * work request manager may not exist yet, in which case it is skipped.
     */
    void setLatestAPIVersion(CommPortalVersion latestAPIVersion)
    {
        mLatestAPIVersion = latestAPIVersion;
        mMailbox.mSIMsphSubscriberBaseInformation.setEasVersion(latestAPIVersion);
        
        WorkRequestManager rm = mMailbox.mWorkRequestManager;
        if (rm != null)
        {
            rm.mMainWorkThread.mSendMsphSubscriberBaseInformation.setEasVersion(latestAPIVersion);
        }
        
        mEasHelper.setEasVersion(latestAPIVersion);
    }

    /**
     * Returns true if either the client's own version or the server's latest reported API version
     * is at least 9.1.
     */
    boolean isValidateTokenSupported()
    {
        CommPortalVersion v91 = new CommPortalVersion("9.1");
        CommPortalVersion clientVersion = new CommPortalVersion(mVersion);
        if (v91.compareTo(clientVersion) <= 0) {
            return true;
        }
        if (mLatestAPIVersion != null && v91.compareTo(mLatestAPIVersion) <= 0)
        {
            return true;
        }
        return false;
    }

    /* getServiceIndication and getServiceIndications get data from the server in JSON format,
       with one request per version. */
    public void getServiceIndication(ServiceIndication si, HttpClient httpClient) throws IOException, VVMException
    {
        List<ServiceIndication> indications = new ArrayList<ServiceIndication>(1);
        indications.add(si);
        getServiceIndications(indications, httpClient);
    }

    public void getServiceIndications(List<ServiceIndication> serviceIndications, HttpClient httpClient) throws IOException, VVMException
    {
        // We will bucket the requests for data by version.
        Map<CommPortalVersion, CommPortalSIs> requestedStringsByVersion = new HashMap<CommPortalVersion, CommPortalSIs >(1);
        CommPortalVersion defaultVersion = new CommPortalVersion(mVersion);
                    
        // Groups indications into one request per version. An indication the server does not
        // support is never sent. One with a specific version is sent only if that version is the
        // client's own or no newer than mLatestAPIVersion. With the client on 9.0 and the server
        // at 9.1, a 9.2 indication is dropped and an 8.0 one gets its own bucket. If
        // mLatestAPIVersion is null, only the client's version is sent.
        for (ServiceIndication serviceIndication : serviceIndications)
        {
            String requestString = serviceIndication.getRequestString();
            if (serviceIndication.isSupportedByServer())
            {
                // If the SI is supported by the server, put it in the same bucket as the client version number, unless it has
                // a specific version set, in which case the request should be issued with that specific version.
                CommPortalVersion currentSIsVersionNumber =
                        (serviceIndication.specificVersion() != null) ? 
                                        new CommPortalVersion(serviceIndication.specificVersion()) :
                                        defaultVersion;
                
                if (
                        (currentSIsVersionNumber.equals(defaultVersion)) ||
                        ((mLatestAPIVersion != null) &&
                          (currentSIsVersionNumber.compareTo(mLatestAPIVersion) <= 0)))
                {
                    // The version is the client's own one or is supported by the server,
                    // so save it for further processing.
                    CommPortalSIs mapOfSIs = requestedStringsByVersion.get(currentSIsVersionNumber);
                    if (mapOfSIs == null)
                    {
                        mapOfSIs = new CommPortalSIs(currentSIsVersionNumber);
                        requestedStringsByVersion.put(currentSIsVersionNumber, mapOfSIs);
                    }
                    // This is the bucket of SIs for this version.  Store it.
                    mapOfSIs.add(serviceIndication);
                }
                else
                {
                    mLog.i("Not requesting ", requestString, " as version ", currentSIsVersionNumber, " not supported by the server: ", mLatestAPIVersion);
                }
            }
            else
            {
                // If the server does not support this request, we must not send it.
                mLog.i(requestString, " not supported by server, not sending it");
            }
        }

        //  For each of the buckets that we have identified above, send the request down to CommPortal.
        for (Map.Entry<CommPortalVersion, CommPortalSIs> entry : requestedStringsByVersion.entrySet())
        {
            CommPortalSIs si = entry.getValue();
            
            si.request(this, httpClient);
        }
    }
    
    protected void getServiceIndications(String requestString, String parameters, String version, HttpClient httpClient) throws IOException, VVMException
    {
        String session;
        String url;
        
        synchronized (this)
        {
            mLog.i("getServiceIndications from ", mHost, "/", mCust, " ", mSession, " ", parameters, " for ", requestString);
            url =
                    getBaseSessionUrl()
                        .append(parameters)
                        .append("?returnerrorsnow=true&version=")
                        .append(version)
                        .append("&data=")
                        .append(requestString)
                        .toString();
            session = mSession;
        }
        new ServiceIndicationRequestHandler(this, httpClient, session).execute(basicGet(url), true /*sendSession*/);
    }
    

    void downloadMsgBody(Cursor c, HttpClient httpClient, boolean fetchVideo) throws IOException, VVMException, VVMMessageNotFoundException
    {
        // Get the message attributes we are interested in...
        String msgId = c.getString(c.getColumnIndex("commportal_id"));
        int msgType = c.getInt(c.getColumnIndex("type"));
        int msgFolderInt = c.getInt(c.getColumnIndex("folder"));
        long msgLocalId = c.getLong(c.getColumnIndex("_id"));
        long mailboxId = c.getLong(c.getColumnIndex("mailbox_id"));
        mLog.i("Download message body ID ", msgId);
        
        // Get the message body cache entry to hold the data...
        MessageBody body;
        // The cache entry is found or created before the download, and the response stream is
        // written straight into it.
        body = mCacheFactory.findOrCreateCache(mailboxId).getCacheEntry(msgLocalId, fetchVideo);

        // Download the data
        String session;
        String url;

        synchronized(this)
        {
            url = getMsgBodyUrl(msgType, msgFolderInt, msgId, fetchVideo);
            session = mSession;
        }
        try
        {
            new RequestHandler(this, httpClient, session)
            {
                @Override
                void handleOKResponse(HttpEntity response) throws IOException
                {
                    mLog.d("download OK response");
                    body.downloadFromStream(response.getContent(), response.getContentLength());
                }
            }.execute(basicGet(url), true /*sendSession*/);
        }
        catch (VVMSessionExpiredException e)
        {
            mLog.w("Possible session expiry while downloading message, triggering resync");
            e.setSyncFlags((msgFolderInt == 1) ? MailboxSyncThread.FLAG_GET_INBOX : MailboxSyncThread.FLAG_GET_TRASH);
            throw e;
        }
    }

    String getMsgBodyUrl(int msgType, int msgFolderInt, String msgID, boolean fetchVideo) throws VVMSessionExpiredException
    {
        mLog.d("getMsgBodyUrl");
        // Every type other than the two checked below uses the voicemail file, and so does a
        // videomail when fetchVideo is false.
        String url = "voicemail.wav"; // assume voicemail file by default
        if (msgType == 2) 
        {
            mLog.d("Message is a fax");
            url = "fax.pdf";
        }
        else if (msgType == 4) 
        {
            mLog.d("Message is a videomail");
            
            // Get the video itself only if asked to; otherwise get the
            // regular message (voicemail file)
            if (fetchVideo)
            {
                mLog.d("get video");
                url = "videomessage.mp4";
            }
            else
            {
                mLog.d("get as a voicemail");
            }
        }
        else
        {
            mLog.d("Message is a voicemail");
        }
        
        StringBuilder sb = getBaseSessionUrl();
        sb.append(url);
        sb.append("?id=");
        sb.append(msgID);
        // Sends markAsRead=false so downloading a body does not change the message's read state on
        // the server.
        sb.append("&markAsRead=false");
        if (msgFolderInt == 2)
        {
            sb.append("&folder=Trash");
        }
        
        return sb.toString();
    }

    /*
     * Comet only
     */
    protected void setSocketTimeout(HttpClient httpClient, CometRequestDiscovery discovery) throws SocketException
    {
        setSocketTimeout(httpClient, discovery.getSocketTimeout());
    }

    protected void setSocketTimeout(HttpClient httpClient, int socketTimeout) throws SocketException
    {
        Socket socket = getSocket(httpClient);
        mLog.d("Socket timeout: ", socketTimeout);
        // With no open socket, the timeout is stored in the client params and applies when the
        // next connection opens. With a live socket, it takes effect on the very next read.
        if ((socket == null) || (socket.isClosed()))
        {
            // Set the timeout in the params. This will filter down to the 
            // socket the next time it is opened.
            httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, socketTimeout);
        }
        else
        {
            // Set the timeout directly on the already connected socket.
            socket.setSoTimeout(socketTimeout);
        }
    }
    
    /**
     * Makes a request to Comet.
     * 
     * @throws VVMException
     * @throws IOException 
     */
    void cometRequest(CometWorkItem workType,
                      boolean useLongPoll,
                      CometRequestDiscovery discovery,
                      RequestStatistics stats,
                      HttpClient httpClient) throws VVMException, IOException
    {
        // Non-long-poll requests ask for a zero timeout so the server answers at once.
        long timeout = (useLongPoll) ? discovery.getTimeout() : 0;
        stats.onStartRequest(timeout);
        String eventString = workType.getEventString();
        String specifier = workType.fetchSpecifierString();
        
        mLog.i("cometRequest from ", mHost, "/", mCust, " for ", eventString);
        
        // Use the primary directory number if available, otherwise the
        // mailbox number as entered by the user.
        String dn = mMailbox.getDirectoryNumber();
        if (dn == null)
        {
            dn = mMailboxNumber;
        }
        String sessionID;
        String url;
        synchronized (this) {
            url = getBaseSessionUrl()
                    .append("line")
                    .append(dn)
                    .append(specifier)
                    .append("/events.js?version=")
                    .append(mCometVersion)
                    .append("&events=")
                    .append(eventString)
                    .append("&timeout=")
                    .append(timeout)
                    .append(mIOErrorOnPreviousRequest ? "&reset" : "")
                    .append("&timestamps")
                    .toString();
            sessionID = mSession;
        }

        // Do the actual COMET request.
        PollingRequestHandler requestHandler = new PollingRequestHandler(
                this,
                httpClient,
                discovery,
                sessionID,
                eventString,
                workType);
        

        try
        {
            requestHandler.execute(basicGet(url), true /*sendSession*/);
            // Cleared only after a request succeeds. After any IO failure, the next poll carries
            // "&reset".
            mIOErrorOnPreviousRequest = false;
            
            // Tell the discovery about a server timeout only if a long poll
            // returned without any events.
            if (requestHandler.mEventReceived || (!useLongPoll))
            {
                mLog.i("COMET: got events");
                stats.onSuccessGotEvents();
            }
            else
            {
                mLog.i("COMET: on server timeout");
                stats.onSuccessNoEvents();
                discovery.onServerTimeout();
            }
        }
        
        // On socket timeout, we get a SocketTimeoutException
        catch (SocketTimeoutException e)
        {
            mLog.w("Socket timeout for comet poll");
            discovery.onCometSocketTimeout();
            stats.onSocketTimeout();
            mIOErrorOnPreviousRequest = true;
            throw e;
        }
        
        // On connection timeout, we get a normal IOException.
        catch (IOException e)
        {   
            // A plain SSLException is treated like a socket timeout.
            if (e.getClass().equals(SSLException.class))
            {
                mLog.w("SSL Socket error for comet poll");
                discovery.onCometSocketTimeout();
                stats.onSocketTimeout();
                mIOErrorOnPreviousRequest = true;
                throw e;
            }
            else
            {
                mIOErrorOnPreviousRequest = true;
                stats.onException(e);
                throw e;
            }
        }
        catch (VVMException e)
        {
            stats.onException(e);
            throw e;
        }
    }

    /**
     * If the passed session is our current one, deletes it. Does nothing if it's not current.
     */
    synchronized void sessionExpired(String reason, String requestingSession)
    {
        if (mSession == null)
        {
            mLog.i("Session expiration requested for: ", requestingSession, " with no session");
        }
        else if (mSession.equals(requestingSession))
        {
            mLog.i("Session ", mSession, " has expired");
            AnalyticsAgent.logServiceEvent("SYS session expired", "Indication", reason);
            // Destroy the session now so we don't use cookies.
            mSession = null;
        }
        else
        {
            mLog.i("Session expiration requested for: ", requestingSession, " with session: ", mSession);
        }
    }

    private HttpGet basicGet(String url) throws VVMSessionExpiredException
    {
        HttpGet httpGet = new HttpGet(url);
        setCommonHeaders(httpGet);
        return httpGet;
    }
    
    /**
     * Sets the headers before checking the session, then throws VVMSessionExpiredException when
     * there is none. Every request built through basicGet or postSIBody therefore fails before it
     * is sent if the session has been cleared.
     */
    private synchronized void setCommonHeaders(AbstractHttpMessage httpGet) throws VVMSessionExpiredException {
        httpGet.setHeader("User-Agent", getUAString());
        httpGet.setHeader("Cookie", "session=" + mSession);
        httpGet.setHeader("Cache-Control", "No-Transform");
        if (mSession == null) {
            throw new VVMSessionExpiredException(mSession);
        }
    }

    private synchronized StringBuilder getBaseSessionUrl() throws VVMSessionExpiredException
    {
        StringBuilder sb = new StringBuilder(getProtocol());
        sb.append(mHost);
        sb.append(getCustomizationUrlPath());
        sb.append("/session");
        sb.append(mSession);
        sb.append("/");
        if (mSession == null)
        {
            throw new VVMSessionExpiredException(mSession);
        }
        return sb;
    }
    
    public synchronized String getSessionID()
    {
        return mSession;
    }

    /**
     * Returns an empty string, not null, when there is no session.
     */
    public String getCallManagerURL()
    {
        String token =  "";
        try {
            token = getBaseSessionUrl().append("line/callmanager.html").toString();
        } catch (VVMSessionExpiredException e) {
            mLog.exception("Session expired ", e);
        }
        return token;
    }    
    
    
    @Override
    public String toString()
    {
        return "CommPortalSession " + mMailboxNumber;
    }

    private String getProtocol()
    {
        return useSSL() ? "https://" : "http://";
    }

    /**
     * Returns null when there is no session.
     */
    @Nullable
    String getSASAnalyticsUrl() {
        try {
            return getBaseSessionUrl().append("/saslogging/accession").toString();
        } catch (VVMSessionExpiredException ignored)
        {

        }
        return null;
    }

    /**
     * An Async task that shuts down the connection manager of the provided HTTP clients.
     * This is done in the background as disconnecting might take some time.
     *
     * The class is static so that no reference to the enclosing session is kept.
     */
    private static class ShutDownConnectionAsyncTask extends AsyncTask<HttpClient, Void, Void>
    {
        @Override
        protected Void doInBackground(HttpClient... httpClients)
        {
            for (HttpClient httpClient : httpClients)
            {
                httpClient.getConnectionManager().shutdown();
            }
            return null;
        }
    }
}
