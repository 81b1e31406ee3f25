package com.cysadex.engine;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONException;

/* Handles the response to a login request; there is no mailbox number for this request. */
class LoginRequestHandler extends RequestHandler {
  /**
   * The mailbox number is null because login happens before any mailbox request.
   */
  LoginRequestHandler(
      CommPortalSession aSession,
      HttpClient aHttpClient)
  {
    super(aSession, aHttpClient, null);
  }

  /**
   * Called when we have an OK from the login call.
   */
  @Override
  void handleOKResponse(HttpEntity aEntity) throws IOException, VVMException {
    // Session id, directory number and host are updated under the session lock, so other code
    // locking the session sees them change together.
    synchronized(mCommPortalSession) {
      // Nothing in the session changes when the response is rejected here.
      if ((aEntity == null) || (!URLEncodedUtils.isEncoded(aEntity))) {
        mLog.e("login response is not form-encoded!");
        throw new VVMServerErrorException("Login response not form-encoded");
      }

      mLog.i("login OK");
      List<NameValuePair> parameters = URLEncodedUtils.parse(aEntity);
      for (NameValuePair parameter : parameters) {
        // Unknown names are ignored. If a name repeats, the last value wins.
        switch (parameter.getName()) {
          case "session":
            mLog.d("have a session");
            mCommPortalSession.mSession = parameter.getValue();
            break;

          case "DirectoryNumber":
            mLog.d("Got directory number: ", parameter.getValue());
            mCommPortalSession.mMailbox.setDirectoryNumber(parameter.getValue());
            break;

          // The login response may contain a redirectDomain.  Parse this out and
          // reset our host.
          case "redirectDomain":
            mLog.d("Got redirect domain: ", parameter.getValue());
            // Replaces the session's host, so requests after this go to the redirect domain.
            mCommPortalSession.mHost = parameter.getValue();
            break;
        }
      }
    }
  }

  /**
   * Override the error processing, i.e. processError on superclass, so that invalid
   * parameters are reported as bad credentials.
   */
  @Override
  void processError(HttpUriRequest aRequest, HttpResponse aResponse, HttpEntity aEntity)
      throws IOException, VVMException, JSONException {
    /* Check the error to see if we should be redirected */
    doesErrorIndicateRedirection(aRequest, aResponse);

    /* If we didn't get redirected, carry on with normal error processing */
    if (!mRedirected) {
      mLog.i("login failed");
      try {
        super.processError(aRequest, aResponse, aEntity);
      } catch (VVMInvalidParametersException e) {
        /* Convert this to BadCredentials. */
        VVMBadCredentialsException e2 = new VVMBadCredentialsException(e);
        throw e2;
      }
    }
  }
}
