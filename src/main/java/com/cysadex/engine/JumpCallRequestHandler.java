/*
 * Turns the server's reply to a call jump request into a CallJumpStatus held in mJumpResult, which
 * starts as FAILED. A successful HTTP reply is parsed as JSON, and its objectType and operation
 * fields pick the status. An HTTP error is passed to the base handler first and then sets the
 * status to NETWORK. Requests use the JUMP_REQUEST_SOCKET_TIMEOUT constant for their socket
 * timeout.
 */
package com.cysadex.engine;

import com.cysadex.calljump.CallJumpCallback;

import java.io.IOException;
import java.net.SocketException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the response to a call jump request.
 * 
 */
class JumpCallRequestHandler extends RequestHandler 
{
  // Result of the call jump request.
  protected CallJumpCallback.CallJumpStatus mJumpResult = CallJumpCallback.CallJumpStatus.FAILED;

  /**
   * Construct this request handler.
   */
  JumpCallRequestHandler(CommPortalSession session,
                         HttpClient httpClient,
                         String callerLogTag) 
  {
    super(session, httpClient, callerLogTag);

  }

  /**
   * Applies JUMP_REQUEST_SOCKET_TIMEOUT to this handler's HTTP client through the session.
   */
  @Override
  protected void setSocketTimeout() throws SocketException  
  {   
    // Use a short timeout for call jump requests.
    mCommPortalSession.setSocketTimeout(mHttpClient, CommPortalSession.JUMP_REQUEST_SOCKET_TIMEOUT);
  }

  @Override
  public void handleOKResponse(HttpEntity entity) throws IOException, VVMException, JSONException
  {
    // Consumes the whole entity as a string, which is logged in full before parsing.
    String response = EntityUtils.toString(entity);
    mLog.i("handleOKResponse for call jump with data ", response);

    // A body that is not a JSON object throws JSONException here, leaving mJumpResult unchanged.
    JSONObject data = new JSONObject(response);

    mLog.d("data not null");

    String objectType = data.getString("objectType");
    if (objectType != null)
    {
      // SingleStepTransferCallResponse means success, and ErrorValue means the operation field
      // names the error. Any other objectType leaves mJumpResult as it was, which is FAILED unless
      // set earlier.
      if ("SingleStepTransferCallResponse".equals(objectType))
      {
        // Set that the call jump has been successful
        mLog.d("call jump succeeded");
        mJumpResult = CallJumpCallback.CallJumpStatus.SUCCESS;
      }
      else if ("ErrorValue".equals(objectType))
      {
        // Known error operations map to specific statuses, for example noSuchCall gives NO_CALL.
        // An unrecognised operation is logged as an error and gives FAILED.
        String jumpCallOperation = data.getString("operation");
        if ("noSuchCall".equals(jumpCallOperation))
        {
          mLog.d("no such call error");
          mJumpResult = CallJumpCallback.CallJumpStatus.NO_CALL;
        }
        else if ("invalidCalledNumber".equals(jumpCallOperation))
        {
          mLog.d("invalid target error");
          mJumpResult = CallJumpCallback.CallJumpStatus.INVALID_TARGET;
        }
        else if ("featureAlreadySet".equals(jumpCallOperation))
        {
          mLog.d("call jump already in progress error");
          mJumpResult = CallJumpCallback.CallJumpStatus.FEATURE_ALREADY_SET;
        }
        else if ("serviceNotSupported".equals(jumpCallOperation))
        {
          mLog.d("service not supported error");
          mJumpResult = CallJumpCallback.CallJumpStatus.SERVICE_NOT_SUPPORTED;
        }
        else
        {
          mLog.e("call jump error ", jumpCallOperation);
          mJumpResult = CallJumpCallback.CallJumpStatus.FAILED;
        }
      }
    }
  }

  @Override
  void processError(HttpUriRequest request,
      HttpResponse response,
      HttpEntity entity)
      throws IOException,
      VVMException,
      JSONException
  {
    mLog.d("Jump call processError");
    // Base error handling runs first; if it throws, mJumpResult is never set to NETWORK.
    super.processError(request, response, entity);
    mJumpResult = CallJumpCallback.CallJumpStatus.NETWORK;   
  }
}
