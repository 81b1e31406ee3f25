package com.cysadex.engine;

import java.io.IOException;
import java.net.SocketException;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request handler for polling-based requests.
 */
class PollingRequestHandler extends RequestHandler {

  /**
   * Used only to choose the socket timeout for polling requests.
   */
  private final CometRequestDiscovery mPollDiscovery;

  /**
   * Whether an event has been received during the request's processing.
   */
  boolean mEventReceived;

  /**
   * Events associated with the request.
   */
  private final String mEvents;

  /**
   * Work item associated with the request.
   */
  private final CometWorkItem mWorkItem;

  /**
   * Constructor for this class.
   *
   * @param commPortalSession  CommPortal session
   * @param httpClient         HTTP client to be used for execution of the request
   * @param pollDiscovery      discover objects for polling related requests
   * @param urlPath            URL path of the request
   * @param events             events of the request
   * @param workItem           work item associate with the request
   */
  public PollingRequestHandler(CommPortalSession commPortalSession,
                               HttpClient httpClient,
                               CometRequestDiscovery pollDiscovery,
                               String urlPath,
                               String events,
                               CometWorkItem workItem) {
    super(commPortalSession, httpClient, urlPath);
    mPollDiscovery = pollDiscovery;
    mEvents = events;
    mWorkItem = workItem;
  }

  /**
   * Parses a 200 response and passes each event, in order, to the work item.
   */
  @Override
  void handleOKResponse(final HttpEntity entity) throws IOException, VVMException {
    mLog.d("handleOKResponse");

    // The request got an OK response, so clear the previous IO error flag.
    mCommPortalSession.mIOErrorOnPreviousRequest = false;

    try {
      // Parse the response.
      JSONObject response = new JSONObject(EntityUtils.toString(entity));

      // Is it an error?
      JSONArray errors = response.optJSONArray("errors");
      // Errors do not stop processing. Any events in the same response are still handled below.
      if ((errors != null) && (errors.length() > 0)) {
        mLog.e("Events errors: ", errors);
        processErrors(mEvents, errors, mSession);
      }

      // Does it have any data?
      JSONArray eventsArray = response.optJSONArray("events");
      if (eventsArray != null) {
        mLog.i("Events data: ", eventsArray);
        int total = eventsArray.length();
        if (total == 0) {
          mLog.d("No data");
        }
        else {
          mLog.d("Have some data");
          for (int i = 0; i < total; ++i) {
            // A non-object element throws JSONException, which ends the loop. Events already
            // passed to the work item stay processed.
            JSONObject obj = eventsArray.getJSONObject(i);
            // Set once any event arrives and never reset here, so it stays true for the rest of
            // this handler's life.
            mEventReceived = true;
            mWorkItem.processEventData(obj, i, total);
          }
        }
      }
    } catch (ParseException pe) {
      // The response body of a response with a status code of 200
      // couldn't be read.
      mLog.exception("error parsing COMET response", pe);
    } catch (JSONException je) {
      // Invalid JSON - received a response with a status code of 200.
      // So what's come back ain't JSON!
      mLog.exception("error invalid COMET JSON", je);
    }
  }

  @Override
  protected void setSocketTimeout() throws SocketException {
    // Polling requests take their timeout from the poll discovery settings, not the default.
    mCommPortalSession.setSocketTimeout(mHttpClient, mPollDiscovery);
  }

}
