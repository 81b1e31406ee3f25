/*
 * Abstract base that queues analytics events as JSON in a list of buckets, saves them to an
 * app-private file with Java serialisation, and posts the oldest bucket over HTTP from a dedicated
 * looper thread. The subclass's onAppStart must run first. If the implementation is enabled, it
 * starts the Sender thread, waits for its Handler, loads the stored buckets and builds the check
 * runnable. Each logged event goes into the newest bucket and then posts a check. The check either
 * sends or reschedules itself. Subclasses supply the per-event JSON, the request body and the URL.
 * The bucket list and the file are guarded by synchronizing on this.
 */
package com.cysadex.analytics;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import com.cysadex.log.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NetworkAnalytics extends AnalyticsImplementation
{
  /**
   * The trail is not persisted, so events reloaded from disk have a null trail.
   */
  protected static class AnalyticsEvent
  {
    public final JSONObject json;
    public final AnalyticsTrail trail;

    public AnalyticsEvent(JSONObject json, AnalyticsTrail trail)
    {
      this.json = json;
      this.trail = trail;
    }
  }

  private File mPersistedFile;

  protected Context mContext;
  protected Logger mLog;

  /** Event data is grouped into buckets; new events are added to the last
   * bucket, the first bucket is read when sending data
   */
  protected List<List<AnalyticsEvent>> mEventData;

  private String mFilename;
  private String mThreadName;

  /** How many events should be sent to the server at once? */
  protected int mBatchSize;

  /** How long after the last send a part-filled batch is sent anyway */
  protected long mMillisBetweenSends;

  /** How many events can be stored per bucket? */
  protected int mMaxStoredEventsPerBucket;

  private Sender mSender;
  private Handler mHandler;
  private Runnable mHandleCheckToSend;
  private long mLastSent;
  protected AnalyticsEnvironment mEnvironment;

  /** Whether the store is written to disk each time a delayed send attempt
   * is scheduled
   */
  protected boolean mWriteAfterDelay;

  /**
   * Subclasses must set anything isImplementationEnabled depends on before calling this, since
   * enabling is decided at the end.
   */
  protected void onAppStart(Context context,
                            AnalyticsEnvironment env,
                            String filename,
                            Logger log,
                            String threadname)
  {
    super.onAppStart(context, env);

    mContext = context;
    mFilename = filename;
    mThreadName = threadname;
    mEnvironment = env;
    mLog = log;

    mLog.i("onAppStart");
    if (isImplementationEnabled())
    {
      onEnabledDetermined();
    }
  }

  @Override
  protected void logEvent(String name, AnalyticsParams params, AnalyticsTrail trail)
  {
    // Events rejected by the inherited throttle check are neither stored nor sent.
    if (!shouldEventBeThrottled(name))
    {
      mLog.i("Analytic: ", name, (params == null) ? "" : " : ", (params != null) ? params : "");
      recordEvent(name, params, trail, false);
      maybeSend();
    }
  }

  protected void onEnabledDetermined()
  {
    mLog.i("Network analytics implementation is enabled");
    mSender = new Sender(mThreadName);
    mSender.start();
    // The Handler is created inside the Sender thread's run, so without this wait mHandler could
    // still be null when maybeSend posts.
    mSender.waitTilStart();

    mPersistedFile = new File(mContext.getFilesDir(), mFilename);
    readFromPersistedStore();

    // Immediately not allowed to send, to allow for optimal packing if things happen
    // in quick succession
    mLastSent = System.currentTimeMillis();
    // Runs on the Sender thread; inside the lambda, this refers to the NetworkAnalytics instance,
    // so it shares the lock with recordEvent.
    mHandleCheckToSend = () -> 
      {
         boolean sendData = false;
         // Wait for a batch to fill and check time since last send
         synchronized (this)
         {
           // Example: with batch size 10, one bucket of 4 events and the last send two minutes ago
           // on a five-minute interval, nothing is sent and the check is rescheduled.
           if ((mEventData.size() > 1) ||
               (mEventData.get(0).size() >= mBatchSize) ||
               ((System.currentTimeMillis() - mLastSent) >= mMillisBetweenSends))
           {
             sendData = true;
           }
           mLog.d("State is ",
                  getStoreDesc(),
                  ", time is ",
                  System.currentTimeMillis() - mLastSent,
                  ", send data ",
                  sendData);
         }

         if (sendData)
         {
           attemptToSend();
         }
         else
         {
           // Not ready to send yet; check again later
           delayedAttemptToSend();
         }
      };
  }

  protected void onDisabledDetermined()
  {
    mLog.i("Network analytics implementation is disabled");
    if (mSender != null)
    {
      mSender.quit();

      // Remove the object to try to reclaim the memory; handlers etc
      // should be gone.
      mSender = null;
    }

    // The file reference is rebuilt here because it is otherwise set only in onEnabledDetermined.
    synchronized(this)
    {
      // Clear any persisted data
      mPersistedFile = new File(mContext.getFilesDir(), mFilename);
      clearPersistedStore();
    }
  }

  @SuppressWarnings("unchecked")
  private void readFromPersistedStore()
  {
    // mEventData stays null only if the file is missing or reading fails before the list is
    // created; in that case a new empty store is made below.
    mEventData = null;
    if (mPersistedFile.exists())
    {
      mLog.d("Persisted file exists");
      try (ObjectInputStream ois = new ObjectInputStream(new BufferedInputStream(new FileInputStream(mPersistedFile))))
      {
        // The file holds a list of buckets, each a list of event JSON strings.
        List<List<String>> persistedData = (List<List<String>>)ois.readObject();

        // Read the loaded data into real usable data
        mEventData = new ArrayList<List<AnalyticsEvent>>();
        for (List<String> persistedBucket : persistedData)
        {
          List<AnalyticsEvent> bucket = new ArrayList<AnalyticsEvent>();
          for (String persistedEvent : persistedBucket)
          {
            try
            {
              // Unparseable events are skipped, and buckets left empty are dropped.
              JSONObject json = new JSONObject(persistedEvent);
              bucket.add(new AnalyticsEvent(json, null));
            }
            catch (JSONException je)
            {
              mLog.e("Failed to parse JSON in bucket", je);
            }
          }
          if (!bucket.isEmpty())
          {
            mEventData.add(bucket);
          }
        }
      }
      catch (Exception ex)
      {
        mLog.e("Error reading from persisted file ", ex);
      }
    }

    if (mEventData == null)
    {
      mLog.i("Create new analytics event store");
      mEventData = new ArrayList<List<AnalyticsEvent>>();
    }

    // At least one bucket must exist, because recordEvent reads the last bucket and the check
    // reads the first.
    if (mEventData.isEmpty())
    {
      addNextBucket();
    }

    mLog.i("Read persistent analytics: ", getStoreDesc());
  }

  /**
   * Every caller holds the lock on this. The whole file is overwritten each time with the JSON
   * strings only.
   */
  private void writePersistedStore()
  {
    mLog.i("Write persistent analytics: ", getStoreDesc());

    // Build the data to write
    List<List<String>> dataToWrite = new ArrayList<List<String>>();
    for (List<AnalyticsEvent> bucket : mEventData)
    {
      List<String> bucketToFill = new ArrayList<String>();
      for (AnalyticsEvent event : bucket)
      {
        bucketToFill.add(event.json.toString());
      }
      dataToWrite.add(bucketToFill);
    }

    try (ObjectOutputStream oos = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(mPersistedFile))))
    {
      oos.writeObject(dataToWrite);
    }
    catch (IOException ioe)
    {
      mLog.e("Error writing to persisted store ", ioe);
    }
  }

  private void clearPersistedStore()
  {
    mEventData = new ArrayList<List<AnalyticsEvent>>();
    writePersistedStore();
  }

  abstract JSONObject produceJSON(String name, AnalyticsParams params, AnalyticsTrail trail) throws JSONException;

  abstract Pair<String, Object> prepareBody();

  abstract void prepareNewBucket(List<AnalyticsEvent> bucket);

  protected void handleSendOk(HttpEntity responseData, Object bodyToSend)
  {
    // Default handling of good send is nothing.  Override if anything else should happen
  }

  /**
   * When forceWriteNow is set, every pending callback on the sender Handler is removed, including
   * a scheduled check, before the file is written.
   */
  protected void recordEvent(String name, AnalyticsParams params, AnalyticsTrail trail, boolean forceWriteNow)
  {
    mLog.d("Record event: ", name, (params == null) ? "" : " : ", (params == null) ? "" : params);
    JSONObject json = null;
    try
    {
      json = produceJSON(name, params, trail);
    }
    catch (JSONException je)
    {
      mLog.w("JSON production gave ", je);
    }

    if (json != null)
    {
      synchronized (this)
      {
        // Events go into the newest bucket; if it is full the event is discarded
        List<AnalyticsEvent> bucket = mEventData.get(mEventData.size() - 1);
        // A full newest bucket means the event is dropped; no new bucket is opened. Example: with
        // a cap of 1000, the 1001st event is discarded.
        if (bucket.size() < mMaxStoredEventsPerBucket)
        {
          bucket.add(new AnalyticsEvent(json, trail));

          if (forceWriteNow)
          {
            // Remove any scheduled attemptToSend before we write our output
            mHandler.removeCallbacksAndMessages(null);
            writePersistedStore();
          }
        }
        else
        {
          mLog.w("Discarding analytic; too many events stored");
        }
      }
    }
  }

  protected void maybeSend()
  {
    // mHandler is null until a Sender thread has started, and then no check is posted.
    if (mHandler != null)
    {
      mHandler.post(mHandleCheckToSend);
    }
  }

  private void delayedAttemptToSend()
  {
    mLog.d("delayedAttemptToSend");
    // Removing first keeps at most one delayed check pending.
    mHandler.removeCallbacks(mHandleCheckToSend);
    mHandler.postDelayed(mHandleCheckToSend, mMillisBetweenSends);

    if (mWriteAfterDelay)
    {
      synchronized (this)
      {
        writePersistedStore();
      }
    }
  }

  private void attemptToSend()
  {
    mLog.d("attemptToSend");

    // prepareBody may add a new bucket so that incoming events stop joining the one being sent.
    Pair<String, Object> body = prepareBody();
    mLog.d("Built data to send: ", body);

    if (body != null)
    {
      try
      {
        // Sent data is removed only if sendData returns normally. Statuses 400, 404 and 413 return
        // normally, so that bucket is discarded; other failures throw, and the bucket is kept for
        // a delayed retry.
        sendData(body);
        removeSentData();
      }
      catch (Exception e)
      {
        mLog.i("Failed to send analytics data ", e);
        delayedAttemptToSend();
      }
    }
  }

  abstract String getUrl();

  private void sendData(Pair<String, Object> body)
    throws ClientProtocolException, IOException
  {
    mLog.i("Posting data length ", body.first.length());
    HttpPost request = new HttpPost(URI.create(getUrl()));
    request.setHeader("Content-Type", "application/json");
    request.setEntity(new StringEntity(body.first, "UTF-8"));

    // Connection details
    HttpParams httpParameters = new BasicHttpParams();
    // Timeout in millis until connection established
    HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
    // Timeout in millis while waiting for data
    HttpConnectionParams.setSoTimeout(httpParameters, 20000);
    HttpClient httpclient = new DefaultHttpClient(httpParameters);

    try
    {
      // The send time is stamped before the request, so failed attempts also restart the interval.
      mLastSent = System.currentTimeMillis();
      HttpResponse response = httpclient.execute(request);

      int responseCode = response.getStatusLine().getStatusCode();
      if (responseCode == HttpStatus.SC_OK)
      {
        mLog.i("Result is 200 OK");
        handleSendOk(response.getEntity(), body.second);
      }
      else if (responseCode == HttpStatus.SC_BAD_REQUEST)
      {
        // Discard and move on
        mLog.w("Upload rejected, discarding");
      }
      else if (responseCode == HttpStatus.SC_NOT_FOUND)
      {
        mLog.i("Upload target not found, discarding");
      }
      else if (responseCode == HttpStatus.SC_REQUEST_TOO_LONG)
      {
        mLog.i("Too much data - discarding");
      }
      else
      {
        // Throwing here keeps the bucket and leads attemptToSend to reschedule.
        throw new IOException("Status code not OK: " + responseCode);
      }
    }
    finally
    {
      // The connection manager is shut down whether or not the request succeeded.
      httpclient.getConnectionManager().shutdown();
    }
  }

  /**
   * Index 0 is the bucket prepareBody serialised. Because prepareBody left at least two buckets,
   * one normally remains; the empty case is recreated as a fallback.
   */
  private synchronized void removeSentData()
  {
    // The first bucket is the one that was successfully sent
    mEventData.remove(0);

    if (mEventData.isEmpty())
    {
      mLog.e("No 'current' analytics bucket; create");
      addNextBucket();
    }
    writePersistedStore();
  }

  /**
   * The prepareNewBucket hook fills the bucket before it joins the list.
   */
  protected void addNextBucket()
  {
    List<AnalyticsEvent> bucket = new ArrayList<AnalyticsEvent>();
    prepareNewBucket(bucket);

    mEventData.add(bucket);
  }

  /**
   * Example: buckets of 3 and 0 events give "2 buckets: 3, 0"; an empty list gives an empty
   * string.
   */
  private String getStoreDesc()
  {
    StringBuilder builder = new StringBuilder();
    for (List<AnalyticsEvent> bucket : mEventData)
    {
      if (builder.length() == 0)
      {
        builder.append(mEventData.size());
        builder.append(" buckets: ");
      }
      else
      {
        builder.append(", ");
      }
      builder.append(bucket.size());
    }
    return builder.toString();
  }

  /**
   * This looper thread runs every check and every HTTP send, away from callers' threads.
   */
  private class Sender extends Thread
  {
    private Looper mLooper;
    private boolean mRunning;

    public Sender(String name)
    {
      super(name);
    }

    @Override
    public void run()
    {
      Looper.prepare();
      mLooper = Looper.myLooper();

      // The Handler binds to this thread's looper, so posted checks execute here.
      mHandler = new Handler();

      synchronized(this)
      {
        mRunning = true;
        notifyAll();
      }

      Looper.loop();
    }

    public void waitTilStart()
    {
      synchronized(this)
      {
        // The loop guards against spurious wakeups; interrupts are ignored and waiting continues.
        while (!mRunning)
        {
          try
          {
            wait();
          }
          catch (InterruptedException ie)
          {
          }
        }
      }
    }

    /**
     * Stops the looper, so pending checks no longer run.
     */
    public void quit()
    {
      synchronized (this)
      {
        mRunning = false;
        mLooper.quit();
      }
    }
  }

}
