/*
 * Sets up the shared batching network analytics for one in-house endpoint, whose URL comes from a
 * string resource; it is enabled only when that URL is non-empty. Each event becomes a JSON object
 * stamped with the current time, with the two DN entries removed from its params. Errors become
 * "Crash report" events that are written to disk at once. When a send is due, prepareBody joins
 * the environment and the oldest bucket's events into one JSON document. The protected fields are
 * defaults that subclass constructors replace before onAppStart reads them.
 */
package com.cysadex.analytics;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;
import com.cysadex.util.Strings;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InHouseAnalytics extends NetworkAnalytics
{
  /**
   * Five minutes (300000 ms) is the longest a part-filled batch waits before it is sent anyway.
   */
  private static final long MILLIS_BETWEEN_SENDS = 300000;

  /**
   * Once the newest bucket holds this many events, recordEvent discards new ones.
   */
  private static final int MAX_STORED_EVENTS_PER_BUCKET = 1000;

  private String mUrl;

  protected String mFilename = "persistedAnalyticsData";
  protected int mResId = R.string.BRAND_IN_HOUSE_ANALYTICS_URL;
  protected Logger mLogInstance = new Logger(InHouseAnalytics.class);
  protected String mThreadName = InHouseAnalytics.class.getSimpleName();

  @Override
  void onAppStart(Context ctx, AnalyticsEnvironment env)
  {
    mMillisBetweenSends = MILLIS_BETWEEN_SENDS;
    mBatchSize = getBatchSize();
    mMaxStoredEventsPerBucket = MAX_STORED_EVENTS_PER_BUCKET;
    // The URL must be read before the inherited onAppStart runs, because that call checks
    // isImplementationEnabled, which depends on mUrl.
    mUrl = ctx.getString(mResId);
    onAppStart(ctx,
               env,
               mFilename,
               mLogInstance,
               mThreadName);
  }

  @Override
  public boolean isImplementationEnabled()
  {
    return (!Strings.isEmpty(mUrl));
  }

  @Override
  String getUrl()
  {
    return mUrl;
  }

  @Override
  public void onError(boolean exceptionThrown, int level, String message, String detail, Throwable thr)
  {
    AnalyticsParams params = new AnalyticsParams(4);
    params.put("Error", message);
    params.put("Message", detail);
    params.put("Callstack", Log.getStackTraceString(thr));
    params.put("Exception caught", exceptionThrown);
    // This goes straight to recordEvent, so it skips throttling and maybeSend; forceWriteNow
    // persists the report immediately.
    recordEvent("Crash report", params, null, true);
  }

  @Override
  JSONObject produceJSON(String name, AnalyticsParams params, AnalyticsTrail trail)
    throws JSONException
  {
    JSONObject j = new JSONObject();
    j.put("timestamp", System.currentTimeMillis());
    j.put("name", name);
    if (params != null)
    {
      // Never send phone numbers via analytics
      params.remove("Calling DN");
      params.remove("Called DN");
      j.put("params", params.toJsonObject());
    }

    return j;
  }

  @Override
  synchronized Pair<String, Object> prepareBody()
  {
    StringBuilder builder = new StringBuilder();

    // Get the oldest bucket
    List<AnalyticsEvent> thisBucket = mEventData.get(0);
    // With only one bucket, a fresh one is added so that later events land there rather than in
    // the bucket being sent. Example: one bucket of 10 events becomes two buckets, and
    // removeSentData later drops index 0, leaving the new empty one.
    if (mEventData.size() <= 1)
    {
      addNextBucket();
    }
    // thisBucket was taken before addNextBucket, so it still refers to the oldest bucket.
    if (!thisBucket.isEmpty())
    {
      // Create the environment portion
      String envJson = mEnvironment.toJsonObject(mContext,
                                                 shouldIncludeDN(),
                                                 false)
        .toString();
      builder.append("{\"environment\":");
      builder.append(envJson);

      // Create the events portion
      builder.append(",\"events\":[");
      for (int ii = 0; ii < thisBucket.size(); ii++)
      {
        if (ii > 0)
        {
          builder.append(',');
        }
        String eventJson = thisBucket.get(ii).json.toString();
        builder.append(eventJson);
      }
      builder.append("]}");
    }

    // An empty bucket yields null, which makes attemptToSend skip the send; the null second
    // element is what handleSendOk receives.
    return (builder.length() > 0) ? new Pair<String, Object>(builder.toString(), null) : null;
  }

  @Override
  void prepareNewBucket(List<AnalyticsEvent> bucket)
  {
    // Nothing to do here; nothing special to fill in for new buckets
  }

  protected int getBatchSize()
  {
    // The check runnable sends once the first bucket reaches this many events.
    return 10;
  }

  @Override
  boolean isExternallyVisible()
  {
    return true;
  }
}
