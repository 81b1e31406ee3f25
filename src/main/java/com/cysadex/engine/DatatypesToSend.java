package com.cysadex.engine;

import android.content.Context;

import com.cysadex.log.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * High level descriptions of the X-JSON datatypes that we send to the server, together with
 * how a 400 BAD REQUEST response for each datatype is handled.
 */
public enum DatatypesToSend {

    /**
     * Each string must equal the server's "dataType" value exactly, because handleBadRequest()
     * matches on it with equals().
     */
    CONTACTS("Contacts"),
    ICM("Meta_SubscriberDevice_MetaSphere_ICM"),
    UCF("SubscriberUncondCallForw") {
      @Override
      protected void processBadRequestError(Context context,
                                            JSONObject errorObj,
                                            SICos cos,
                                            String serverUri) throws VVMException {
        // The response body is passed to SISendSubscriberUCF for handling instead of throwing
        // VVMBadRequestException.
        SISendSubscriberUCF.processErrorResponse(context, errorObj);
      }
    },
    FMFM("SubscriberFMFM"),
    DND("SubscriberDoNotDisturb"),
    TRANSCRIPTION_SETTINGS("SubscriberTranscriptionSettings"),
    ALL_MESSAGES_TO_MARK_AS_READ("Meta_Subscriber_MetaSphere_AllMessagesToMarkAsRead"),
    ALL_MESSAGES_TO_MARK_AS_UNREAD("Meta_Subscriber_MetaSphere_AllMessagesToMarkAsUnread"),
    ALL_MESSAGES_TO_DELETE("Meta_Subscriber_MetaSphere_AllMessagesToDelete"),
    MESSAGE_SECURITY("Meta_Subscriber_MetaSphere_MessageSecurity") {
      @Override
      protected void processBadRequestError(Context context,
                                            JSONObject errorObj,
                                            SICos cos,
                                            String serverUri) throws VVMException {
        // A 400 for this datatype is treated as a password rejection, and the class of service is
        // passed along.
        SISendChangePassword.handleInvalidPassword(context,
                                                   errorObj,
                                                   cos);
      }
    },
    ALL_MESSAGES_TO_UNDELETE("Meta_Subscriber_MetaSphere_AllMessagesToUndelete") {
      @Override
      protected void processBadRequestError(Context context,
                                            JSONObject errorObj,
                                            SICos cos,
                                            String serverUri) throws VVMException {
        // The response body is passed to SISendUndelete for handling instead of throwing
        // VVMBadRequestException.
        SISendUndelete.processErrorResponse(context, errorObj);
      }
    },
    ZOOM_SIGN_UP("Msph_Subscriber_CollaborationSettings"),
    MSPH_SUB_COLLABORATION_AVATAR("Msph_Subscriber_CollaborationAvatar"),
    MSPH_SUB_BASE_INFO("Msph_Subscriber_BaseInformation") {
      @Override
      protected void processBadRequestError(Context context,
                                            JSONObject errorObj,
                                            SICos cos,
                                            String serverUri) throws VVMException {
        // Any 400 for this datatype is reported as the login email already being in use; errorObj
        // is not read.
        throw new VVMLoginEmailAlreadyInUseException();
      }
    };


  //---------------------------------------------------------------------------------------------
  // INSTANCE VARIABLES --------------------------------------------------------------------------
  //---------------------------------------------------------------------------------------------
  private static final Logger sLog = new Logger(DatatypesToSend.class);

  /**
   * Name of the X-JSON datatype that this enum instance relates to.
   */
  private final String            mDatatype;

  //---------------------------------------------------------------------------------------------
  // INSTANCE METHODS ----------------------------------------------------------------------------
  //---------------------------------------------------------------------------------------------

  private DatatypesToSend(String datatype) {
    // The datatype strings are all distinct, so at most one value can match a response.
    mDatatype = datatype;
  }

  public String getDatatype() {
    return mDatatype;
  }

  /**
   * Handles a HTTP 400 response (BAD REQUEST) from the server.
   * The base implementation always throws a VVMBadRequestException;
   * some datatypes override it to do more specific processing.
   * @param errorObj the entire body of the bad request response
   * @throws VVMBadRequestException always thrown by the base implementation
   */
  @SuppressWarnings("unused")
  protected void processBadRequestError(Context context, JSONObject errorObj, SICos cos, String serverUri) throws VVMException {
    sLog.w("Bad request response from server - assume session expired");
    // The session is treated as expired rather than the request content being blamed.
    throw new VVMBadRequestException(serverUri);
  }

  //---------------------------------------------------------------------------------------------
  // STATIC METHODS ------------------------------------------------------------------------------
  //---------------------------------------------------------------------------------------------

  /**
   * Called when we receive a 400 BAD REQUEST reply to a request.
   * This method scans through the DatatypesToSend enum to work out which
   * datatype is "broken"; if we recognise it, we call the appropriate
   * processBadRequestError() method.
   */
  static void handleBadRequest(Context context, String responseBody, SICos cos, String serverUri) throws VVMException {

    sLog.d("Handling bad request response from server", responseBody);

    try {
      // A missing "data" array, an empty array, or a missing "dataType" all throw JSONException
      // and so end up as VVMDataCorruptException.
      JSONObject response = new JSONObject(responseBody);
      JSONArray data = response.getJSONArray("data");
      // Only the first entry decides the datatype; any later entries are ignored.
      JSONObject datatypeEntry = data.getJSONObject(0);
      String datatype = datatypeEntry.getString("dataType");

      // If the datatype in the bad request error matches the datatype for a send we did,
      // pass the bad request data to that datatype to handle it.
      for (DatatypesToSend oneDatatype : DatatypesToSend.values()) {
        // If no value matches, the method returns normally without throwing.
        if (oneDatatype.getDatatype().equals(datatype)) {
          sLog.d("Handle bad request for datatype ", datatype);
          // The whole response is passed, not just the matched entry; a VVMException thrown here
          // propagates past the JSONException handler.
          oneDatatype.processBadRequestError(context, response, cos, serverUri);
        }
      }
    } catch (JSONException ex) {
      // We couldn't work out the bad datatype, so pass on a VVMDataCorruptException to
      // trigger the default behaviour of assuming the session has expired.
      sLog.w("Could not extract datatype - assume session expired");
      throw new VVMDataCorruptException(ex, serverUri);
    }
  }

}
