package com.cysadex.analytics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Pair;

import com.cysadex.call.SipStore;
import com.cysadex.common.MailboxId;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.LocalBinderInterface;
import com.cysadex.engine.SASAnalyticsInterface;
import com.cysadex.log.Logger;
import com.cysadex.pjsip.PPSData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is for the sending of SAS analytics to a particular URL.
 *
 * The code inherits from NetworkAnalytics as it performs the network send and associated resend
 * handling.  The code also reads the SIP analytic URL.
 */
public class SASAnalytics extends NetworkAnalytics
{

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Constants
  ///////////////////////////////////////////////////////////////////////////////////////////////


  /**
   * SAS marker IDs
   */
  private static final int SAS_MARKER_SIP_CALL_ID = android.R.interpolator.decelerate_quad;
  /**
   * 1 << 24 is 16,777,216, so the calling-DN marker ID is 16,777,222 and the called-DN ID is
   * 16,777,223.
   */
  private static final int SAS_MARKER_CALLING_DN = (1 << 24) + 6;
  private static final int SAS_MARKER_CALLED_DN = (1 << 24) + 7;

  /*@synchronized
   This is the ID of the marker we use to tag events with a DN if we don't have call information.
   */
  private static final int SAS_MARKER_SUBSCRIBER_NUM = (1 << 24) + 8;

  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Static Data
  ///////////////////////////////////////////////////////////////////////////////////////////////

  static class SasAnalytic
  {
    /**
     * Analytics built this way are sent to the server under the given SAS ID.
     */
    SasAnalytic(int id, String name, boolean inCall, boolean keepTrail)
    {
      mId = id;
      mName = name;
      mInCall = inCall;
      mSend = true;
      mKeepTrail = keepTrail;
    }

    /**
     * Marker-only analytics: mSend is false, mId stays 0 and mInCall stays false, so they take the
     * out-of-call marker path and never produce an "events" field.
     */
    SasAnalytic(String name)
    {
      mName = name;
      mSend = false;
      mKeepTrail = false;
    }

    // Name for the analytic
    final String mName;

    // ID used for SAS
    int mId;

    // Whether we are in a call when sending this event or not
    boolean mInCall;

    // Whether to send this event (no ID means it is not sent)
    final boolean mSend;

    // When sending this analytic should we keep its trail open (i.e. don't create another trail
    // and send the same one
    final boolean mKeepTrail;
  }

  /**
   * This is a global filter list for all supported analytics.  All analytics in this list will be
   * sent to the server (don't forget to add more to produceJSON as appropriate) and
   * anything not in this list will only be written to the log.
   */
  private static final HashMap<String, SasAnalytic> sFilterList =
          new HashMap<String, SasAnalytic>();

  /**
   * Keys are the event names callers log, while mName is what goes on the wire, so "SYS Network
   * changed" is sent as "NW Change".
   */
  static
  {
    sFilterList.put("Call ended",
                    new SasAnalytic(1, "Call ended", true, false));
    sFilterList.put("SYS Network changed",
                    new SasAnalytic(2, "NW Change", false, true));
    sFilterList.put("SYS Running",
                    new SasAnalytic(3, "Running", false, true));
    sFilterList.put("Call failed",
                    new SasAnalytic(4, "Call failed", true, true));
    sFilterList.put("Msg failed",
                    new SasAnalytic(5, "Msg failed", false, true));

    // Out of call only analytics
    sFilterList.put("Call connected",
                    new SasAnalytic("Call connected"));
  }


  ///////////////////////////////////////////////////////////////////////////////////////////////
  // Non-static Data
  ///////////////////////////////////////////////////////////////////////////////////////////////

  private final Logger mLog = new Logger(SASAnalytics.class, getClass());

  /*@synchronized
   Application context
   */
  private Context mContext;

  /*@synchronized
   Whether this instance of the SASAnalytics class has been initialised
   */
  private boolean mInitialized;

  /*@synchronized
   Whether the class last thought it was enabled or disabled to allow onEnabledDetermined and
   onDisabledDetermined to be called at the right times
   */
  private boolean mPreviouslyEnabled;
  private boolean mPreviouslyDisabled;

  /*@synchronized
   The DN we should send with the analytics
   */
  private String mDN;

  /*@synchronized
   Our mailbox ID
   */
  private long mMailboxId;

  /*@synchronized
   Interface to the SAS analytics service.
   */
  protected SASAnalyticsInterface mSASAnalyticsInterface;

  //////////////////////////////////////////////////////////////////////////////////////////
  // Methods
  //////////////////////////////////////////////////////////////////////////////////////////

  public SASAnalytics()
  {
    mWriteAfterDelay = true;
  }

  @Override
  void onAppStart(Context context, AnalyticsEnvironment environment)
  {
    mContext = context;
    mEnvironment = environment;

    // Sending policy
    mMillisBetweenSends = 5 * 60 * 1000;
    // With one send every 300,000 ms (5 minutes), a batch size of 1 and 100 stored events per
    // bucket.
    mBatchSize = 1;
    mMaxStoredEventsPerBucket = 100;

    // SASAnalytics class uses NetworkAnalytics for writes
    super.onAppStart(mContext, mEnvironment, "SASAnalyticsData", mLog, SASAnalytics.class.getSimpleName());

    // Get a hold of the accession interface.
    context.bindService(new Intent(context, AccessionService.class),
                        new ServiceConnection() {
                          @Override
                          public void onServiceConnected(ComponentName name, IBinder binder) {
                            if (binder instanceof LocalBinderInterface) {
                              LocalBinderInterface lbi = (LocalBinderInterface)binder;
                              mSASAnalyticsInterface = lbi.getSASAnalyticsInterface();
                            }
                          }

                          @Override
                          public void onServiceDisconnected(ComponentName name) {
                            // Until the service connects again the URL is empty and
                            // isImplementationEnabled() reports disabled unless it was already
                            // enabled.
                            mSASAnalyticsInterface = null;
                          }
                        },
                        0);

    // mSASAnalyticsInterface is usually still null here because the binding completes
    // asynchronously, so this first check can only succeed if an earlier call already enabled us.
    if (isImplementationEnabled())
    {
      init();
    }
  }

  void init()
  {
    // Only sets the flag, so repeated calls from logEvent are harmless.
    if (!mInitialized)
    {
      mInitialized = true;
    }
  }

  @Override
  String getUrl()
  {
    String result = "";

    if(mSASAnalyticsInterface != null)
    {
      result = mSASAnalyticsInterface.getSASAnalyticsUrl(mMailboxId);
    }

    return result;
  }

  /**
   * Overridden log event to filter support for limiting logging to a few key events.
   */
  @Override
  public void logEvent(String event, AnalyticsParams params, AnalyticsTrail trail)
  {
    init();

    // "Call connected" passes this filter even though it is never sent as an event.
    if (sFilterList.keySet().contains(event))
    {
      super.logEvent(event, params, trail);
    }
    else
    {
      mLog.d("Drop filtered event: ", event);
    }
  }

  /**
   * Override from AnalyticsImplementation.  We don't support error logging to SAS.
   */
  @Override
  public void onError(boolean isCatchableException,
                      int errorSeverity,
                      String tag,
                      String message,
                      Throwable e)
  {
    // Errors are only written to the local log.
    mLog.d("Drop error analytic: ", tag);
  }

  @Override
  boolean isImplementationEnabled()
  {
    boolean isEnabled = false;

    // Retrieve the PPSData from SipStore (for the SAS_analytics flag)
    PPSData ppsData;
    // Each call also refreshes mDN and mMailboxId, which produceJSON and getUrl read afterwards.
    SipStore sipStore = SipStore.getInstance(mContext);

    if (sipStore != null)
    {
      ppsData = sipStore.getPPSData();

      // Also, store the DN we should send with analytics
      mDN = sipStore.getCPUsername();
    }
    else
    {
      ppsData = null;
      mDN = null;
    }

    // We also need our mailbox id to be able to check our SIP version number.
    mMailboxId = MailboxId.getFromSharedPrefs(mContext);

    // With no PPS data, neither mPreviouslyEnabled nor mPreviouslyDisabled changes, so the
    // previous decision is not reset.
    if ((ppsData != null) && (ppsData.mSasAnalytics))
    {
      // We are enabled, but we may also need to make sure that the server version is new enough.
      mPreviouslyDisabled = false;
      isEnabled = ((mSASAnalyticsInterface != null) &&
              (mSASAnalyticsInterface.isVersionAtLeast(mMailboxId, "9.0.10")));
      if (isEnabled && !mPreviouslyEnabled)
      {
        // Think we've been enabled, but we weren't enabled before - call onEnabledDetermined.
        onEnabledDetermined();
        mPreviouslyEnabled = true;
      }
      // Once enabled, we stay enabled while the PPS flag is set, even if the interface later
      // disconnects or the version check fails.
      isEnabled = mPreviouslyEnabled;
    }
    else
    {
      if (ppsData != null)
      {
        // We are disabled - call onDisabledDetermined once
        if (!mPreviouslyDisabled)
        {
          // Runs only on the transition to disabled. Clearing mPreviouslyEnabled means a later
          // re-enable calls onEnabledDetermined again.
          onDisabledDetermined();
          mPreviouslyDisabled = true;
          mPreviouslyEnabled = false;
        }
      }
      else
      {
        // We have no SIP PPS data yet.  Don't enable logging as we have no way of knowing
        // whether we should be enabled or not.
        mLog.v("No SIP PS data yet to enable analytics");
      }
    }

    return isEnabled;
  }

  /**
   * Produces a JSON object representing an event and its associated data.
   *
   * @param event      The event to log
   * @param params     A map of the event's properties. This map may be null if the event has no
   *                   extra properties. Params is mutable to allow us to get well known tags
   *                   out of it and copy them to the marker data.
   * @param trail      The trail that this analytic is part of
   */
  @Override
  JSONObject produceJSON(String event, AnalyticsParams params, AnalyticsTrail trail)
          throws JSONException
  {
    long timestamp = System.currentTimeMillis();

    SasAnalytic data = sFilterList.get(event);

    // Keys for params lists stored in JSON objects.
    final String CALLING_DN = "Calling DN";
    final String CALLED_DN = "Called DN";

    // Pull out DNs
    String callingDN = (params == null) ? null : (String)params.remove(CALLING_DN);
    // The DNs are removed from the caller's params before params is serialised into varData, so
    // they travel only as markers.
    String calledDN = (params == null) ? null : (String)params.remove(CALLED_DN);

    JSONObject data_to_send = new JSONObject();

    if (data != null)
    {
      // Without this block the object has no "events" field and prepareBody skips it, which is why
      // "Call connected" is never sent.
      if (data.mSend)
      {
        JSONObject message = new JSONObject();
        message.put("timestamp", timestamp);
        message.put("ID", data.mId);

        JSONArray varData = new JSONArray();
        // varData order matters: id, DN, environment, params, name, IP. prepareBody reads the
        // params object back from index 3.
        varData.put(mEnvironment.id);
        varData.put(mDN);

        // set environment info
        JSONObject environment = mEnvironment.toJsonObject(mContext, true, true);
        varData.put(environment);

        String bg_name = (mSASAnalyticsInterface == null) ? null :
                mSASAnalyticsInterface.getBGName(mMailboxId);
        if (bg_name != null)
        {
          // The environment object is already in varData, and the array holds the same object, so
          // "bg" still appears there.
          environment.put("bg", bg_name);
        }

        varData.put((params == null) ? new JSONObject() : params.toJsonObject());
        varData.put(data.mName);

        // Placeholder for the client IP address.
        String ip = "INSERT_CLIENT_IP";
        varData.put(ip);
        message.put("varData", varData);

        JSONArray events = new JSONArray();
        events.put(message);
        data_to_send.put("events", events);
      }

      // Send markers (and trails) if this event was generated during a call
      if (data.mInCall)
      {
        // Only in-call analytics can carry keepTrail, so the out-of-call entries created with
        // keepTrail true never send it.
        if (data.mKeepTrail)
        {
          // Only include this flag when it's true.
          data_to_send.put("keepTrail", true);
        }

        // Pass on trail ID if we have one
        if (trail != null)
        {
          long trailId = trail.getTrailId();
          // A trail ID of -1 means the server has not assigned one yet. handleSendOk sets it from
          // the response.
          if (trailId != -1)
          {
            data_to_send.put("trailID", trailId);
          }
        }

        // Markers
        JSONArray markers = new JSONArray();

        // "cid" is read, not removed, so it also remains in the serialised params.
        String sipCallId = (params == null) ? null : (String)params.get("cid");
        if (sipCallId != null)
        {
          // Only the SIP call ID marker asks for correlation.
          markers.put(createMarker(SAS_MARKER_SIP_CALL_ID, sipCallId, true, null));
        }

        if (callingDN != null)
        {
          markers.put(createMarker(SAS_MARKER_CALLING_DN, callingDN, false, null));
        }
        if (calledDN != null)
        {
          markers.put(createMarker(SAS_MARKER_CALLED_DN, calledDN, false, null));
        }

        data_to_send.put("markers", markers);
      }
      else
      {
        // Out of call - add DN marker if we have it.
        if (mDN != null)
        {
          JSONArray markers = new JSONArray();

          JSONArray staticData = new JSONArray();
          staticData.put(3);
          markers.put(createMarker(SAS_MARKER_SUBSCRIBER_NUM, mDN, false, staticData));
          data_to_send.put("markers", markers);
        }
      }
    }

    return data_to_send;
  }

  /**
   * Builds a marker with the value as its only varData entry. staticData and the correlate flag
   * are added only when given.
   */
  private static JSONObject createMarker(int id, String value, boolean correlate,
                                         JSONArray staticData)
          throws JSONException
  {
    JSONObject marker = new JSONObject();
    marker.put("ID", id);

    JSONArray varData = new JSONArray();
    varData.put(value);
    marker.put("varData", varData);

    if (staticData != null)
    {
      marker.put("staticData", staticData);
    }

    if (correlate)
    {
      marker.put("correlate", "TRACE");
    }

    return marker;
  }

  /**
   * Builds the body to send from the events in the first bucket: each event's timestamps are
   * updated with the current time and offset, and the events are wrapped in a "trails" array.
   * Returns the body together with the list of trails the events belong to.
   */
  @Override
  synchronized Pair<String, Object> prepareBody()
  {
    List<AnalyticsTrail> trails = new ArrayList<AnalyticsTrail>();
    String json_string = null;

    // Get the pending bucket for logging (not necessarily the same after logging)
    List<AnalyticsEvent> pending_analytics = mEventData.get(0);

    mLog.i("Buckets ", mEventData.size(), " 1st entry size ", pending_analytics.size());
    // When only the first bucket exists and it has events, a new bucket is added so events logged
    // during the send go there rather than into the bucket being sent.
    if ((mEventData.size() <= 1) && !pending_analytics.isEmpty())
    {
      addNextBucket();
    }

    // NetworkAnalytics takes care of bucketing for us
    if (!pending_analytics.isEmpty())
    {
      // Populate the bucket with the JSON from all the stored events
      JSONObject mega_json = new JSONObject();
      JSONArray event_array = new JSONArray();
      // Returns null when the bucket is empty or the body cannot be built.
      for (AnalyticsEvent event : pending_analytics)
      {
        try
        {
          JSONObject event_object = event.json;

          // event_object is a top-level object that contains a nested JSONObject which we need to
          // add. Only objects with an events field are sent.
          if (event_object.has("events"))
          {
            // Update the timestampOffset fields for the events.
            JSONArray inEvent = event_object.getJSONArray("events");

            for (int i = 0; i < inEvent.length(); i++)
            {
              JSONObject analyticEvent = inEvent.getJSONObject(i);
              long timeLogged = analyticEvent.getLong("timestamp");
              // Taken per event, so an event logged at 1,000 and sent at 301,000 gets an offset of
              // 300,000 ms.
              long timestampNow = System.currentTimeMillis();
              long offset = timestampNow - timeLogged;

              String tag = "";
              JSONArray varData = analyticEvent.optJSONArray("varData");
              if (varData != null)
              {
                // Take the sequence number and name from the fourth varData entry, if present
                JSONObject metadata = varData.optJSONObject(3);
                if (metadata != null)
                {
                  // Missing fields give seq 0 and an empty name, which only affects the log tag.
                  final int seqNo = metadata.optInt("seq");
                  final String type = metadata.optString("name");
                  tag = "#" + seqNo + " " + type;
                }
              }
              mLog.i("Updated timestamp offset to ", offset, " for ", tag);

              analyticEvent.put("timestampNow", timestampNow);
              analyticEvent.put("timestampOffset", offset);
            }

            if (event.trail != null)
            {
              final long trailId = event.trail.getTrailId();
              if (trailId != -1)
              {
                event_object.put("trailID", trailId);
              }
            }

            // The trail is added even when null, so that trails stays position-aligned with
            // event_array and handleSendOk can match it against the returned trailIDs.
            trails.add(event.trail);
            event_array.put(event_object);
          }
        }
        catch (JSONException e)
        {
          mLog.exception("Failed to update SAS event", e);
        }
      }

      try
      {
        mega_json.put("trails", event_array);
        json_string = mega_json.toString();
      }
      catch (JSONException e)
      {
        mLog.exception("Exception generating body: ", e);
      }
    }

    // if we didn't encounter a problem, create the pair to be sent
    return ((json_string == null) ? null : new Pair<String, Object>(json_string, trails));
  }

  /**
   * context is the trail list built by prepareBody, in the same order as the sent trails.
   */
  @Override
  protected void handleSendOk(HttpEntity entity, Object context)
  {
    // Expect a message back that contains a JSON array of trail object IDs
    @SuppressWarnings("unchecked")
    List<AnalyticsTrail> trails = (List<AnalyticsTrail>)context;

    try
    {
      JSONObject response = new JSONObject(EntityUtils.toString(entity));
      JSONArray trailIDs = response.getJSONArray("trailIDs");
      int index = 0;
      // A count mismatch is only logged. If there are fewer IDs than trails, getLong throws and
      // the remaining trails keep no ID. Extra IDs are ignored.
      if (trails.size() != trailIDs.length())
      {
        mLog.e("Got back: ", trailIDs.length(), " but expected to get: ", trails.size());
      }

      for (AnalyticsTrail trail : trails)
      {
        if (trail != null)
        {
          trail.setTrailId(trailIDs.getLong(index));
        }
        // Null trails still advance the index to keep positions aligned.
        ++index;
      }
    }
    catch (JSONException e)
    {
      mLog.exception("Failed to parse trail ids", e);
    }
    catch (ParseException e)
    {
      mLog.exception("Failed to parse server response", e);
    }
    catch (IOException e)
    {
      mLog.exception("Failed to fetch data from server", e);
    }
  }

  @Override
  boolean isExternallyVisible()
  {
    return true;
  }

  @Override
  boolean shouldIncludeDN()
  {
    return true;
  }

  /**
   * The new bucket is left unchanged.
   */
  @Override
  void prepareNewBucket(List<AnalyticsEvent> newBucket)
  {
    // SAS does not need to modify the new bucket.
  }
}
