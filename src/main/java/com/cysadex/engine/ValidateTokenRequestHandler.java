package com.cysadex.engine;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * This sub-class represents validating a token to check its still valid
 * (i.e. it hasn't expired).
 */
class ValidateTokenRequestHandler extends RequestHandler
{

    // Constructor that just passes things up to the base class.
    ValidateTokenRequestHandler(CommPortalSession session, HttpClient httpClient, String url)
    {
        super(session, httpClient, url);
    }

    // A succesful result here just means that the token is valid (i.e. we're still logged in).
    @Override
    void handleOKResponse(HttpEntity entity)
    {
        mLog.i("validateToken OK");
    }

    // A failure here means just that the token is not valid any more i.e.
    // we have to login again.
    @Override
    void processError(HttpUriRequest request, HttpResponse response, HttpEntity entity) throws VVMException
    {
        // mRedirected is read straight after this check. When it is set, the error is not treated
        // as bad credentials and nothing is thrown.
        doesErrorIndicateRedirection(request, response);
        if (!mRedirected)
        {
            mLog.i("validateToken failed");
            // Any other error response means the token is no longer valid, so a fresh login is
            // needed.
            throw new VVMBadCredentialsException();
        }
    }
}
