package com.cysadex.call;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.MailboxId;
import com.cysadex.cp.Gamma.R;
import com.cysadex.engine.AccessionService;
import com.cysadex.engine.EngineContextInterface;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;
import com.cysadex.network.Network;
import com.cysadex.pjsip.PPSData;
import com.cysadex.vm.exceptions.PPSRetrievalException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.apache.http.client.HttpResponseException;

public abstract class PPSManager
{
    /**
     * 2 * 24 * 60 * 60 * 1000 = 172800000; used only when the refresh period is 0.
     */
    private static final long PPS_DEFAULT_STALE_PERIOD_IN_MS = 172800000;  //two days
    private static final long PPS_CONFIG_RETRY_IN_MS = 300000; // Retry PPS after 5 minutes
    private static final Logger sLog = new Logger(PPSManager.class);
    
    private PPSData mFuturePPSData; // PPS data waiting to be applied
    private PPSConfigThread mPPSConfigThread;
    private final Object mPPSDataLock = new Object();

    private boolean ppsRefreshTimeInitialized;
    /**
     * Set to one week in the constructor, so schedulePPSRefresh never takes its time-of-day branch
     * here and the stale period equals the refresh period.
     */
    final private int ppsRefreshPeriodInMs; //This is in milliseconds. if 0, don't use it, otherwise use it as next refresh time
    final long ppsStalePeriodInMs;

    protected final EngineContextInterface mContext;
    final SipStore mStore;
    final Network network;
    
    PPSManager (EngineContextInterface context)
    {
        mContext = context;
        mStore = mContext.getSipStore();
        network = Network.getInstance (mContext);
       
        ppsRefreshPeriodInMs = 604800000; // one week
        ppsStalePeriodInMs = ppsRefreshPeriodInMs == 0 ? PPS_DEFAULT_STALE_PERIOD_IN_MS : ppsRefreshPeriodInMs;
    }
    
    /**
     * Act on a request from the user or system to log in (Commportal uname/password/provisioning server).
     * The credentials are stored and then the PPS config is retrieved.
     */
    public void onCommPortalLogin (Intent intent)
    {
        String cpUrl = intent.getStringExtra ("uri");
        String uname = intent.getStringExtra ("user_name");
        String password = intent.getStringExtra ("password");
        String authUserName = intent.getStringExtra("auth_user_name");

        sLog.i ("onCommPortalLogin ", uname);

        // Credentials are stored before the config is read.
        mStore.setCPCredentials (cpUrl, uname, password, authUserName);
                                
        getPPSConfig (password);
    }
    
    /**
     * Act on a request from the system to retrieve the PPS data
     */
    public void onGetPPSConfig ()
    {
        sLog.i ("onGetPPSConfig");
    
        // Only retrieve the PPS data if we should be registering.
        if (mStore.shouldRegister())
        {
            // When not registering nothing is fetched and no refresh is rescheduled here.
            getPPSConfig(null);
        }
    }
    
    /*
     * Retrieve the PPS data from file, apply it and schedule the next refresh.
     */
    void getPPSConfig (String password)
    {
        sLog.i ("getPPSConfig");

        // The pending alarm is cancelled first, so if the file cannot be read or parsed no further
        // refresh stays scheduled.
        cancelScheduledPPSConfigRetry();

        PPSData ppsData = getPPSDataFromFile();
        if (ppsData == null)
        {
            return;
        }
        
        // Only one apply thread exists at a time. Newer data replaces any data still waiting, and
        // a thread already waiting for a call to end will apply that newer data.
        synchronized (mPPSDataLock)
        {
            //save the file copy to mFuturePPSData
            mFuturePPSData = ppsData;
            
            if (mPPSConfigThread == null)
            {
                mPPSConfigThread = new PPSConfigThread ();
                mPPSConfigThread.start ();
            }

        }
        
        // Scheduling and the broadcast happen at once, without waiting for the data to be applied.
        schedulePPSRefresh (ppsData);

        IMHelper.maybeStartIMService(mContext);

        // Send an intent to the UI to say that PPS got data.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(
                                                                new Intent ("com.cysadex.cp.Gamma.call.action.PPS_CONFIG_GOT"));
        AnalyticsAgent.logServiceEvent("SYS EAS PPS got data");
    }
    
    
    private PPSData getPPSDataFromFile ()
    {
        sLog.i ("Get PPS data from file");
        PPSData data = null;
        try
        {
            // Config comes from the bundled asset through StaticFile; any read or parse failure is
            // logged and null is returned.
            InputStream s = mContext.getAssets ().open ("ppsdata.xml");
            InputStreamReader reader = new InputStreamReader (s);
            BufferedReader buffReader  = new BufferedReader (reader);
            PPSHandler ppsHandler = new PPSHandler ();


            try
            {
                data = ppsHandler.handle(mContext, buffReader, new PPSConfigType.StaticFile(mStore));
            }
            catch (PPSRetrievalException e)
            {
                sLog.exception ("Problem with PPSData fetched from assets", e);
            }
            finally
            {
                buffReader.close ();
            }
        }
        catch (IOException e)
        {
            sLog.e ("Could not read PPSData from assets ", e);
        }
        return data;
    }

    private PPSData getPPSDataFromServer(String password)
    {
        sLog.i ("Get PPS data from server");
        PPSData data = null;

        //check we have network connection, otherwise do nothing
        NetworkInfo networkInfo = network.getActiveNetworkInfo  ();
        if ( (networkInfo == null) || (! (networkInfo.isConnected ())))
        {
            sLog.w ("no network on getPPSConfig attempt");
            PPSData backupData = mStore.getPPSData();
            if (backupData != null)
            {
                schedulePPSRefresh(backupData);
            }
            int messageID = R.string.ERROR_SERVER_UNAVAILABLE_ERROR;
            logPPSFailureError(messageID, "No network");
        }
        else
        {
            try
            {
                String cpUsername = mStore.getCPUsername();
                data = mContext.newHttpLayer (cpUsername).getPPSData (new PPSHandler(), password);
                sLog.i ("PPS Data retrieved from server: ", data);
            }
            catch (PPSRetrievalException e)
            {
                sLog.w ("Error getting PPS data");
                
                PPSData oldData = mStore.getPPSData();
                if (oldData != null)
                {
                    sLog.i ("Already got some PPS data");
                    
                    // We already got some PPS data (e.g. from a file); we don't want to trash everything
                    if (! e.handleInternal (MailboxId.getFromSharedPrefs (mContext),
                                            mStore.getCPUsername()))
                    {
                        sLog.w ("Non fatal error");
                        schedulePPSConfigRetry();
                    }

                }
                logPPSFailureError(e.getErrorString(), e.getAnalyticReason());
            }
            catch (IOException e)
            {   
                sLog.i ("IOException retrieving PPS data");
    
                //Retry if we already got some data and we can try again
                if (mStore.getPPSData() != null)
                {
                    sLog.w ("IOException when got some data so just retry");
                    schedulePPSConfigRetry();
                }
            
                /*
                 * HTTP error responses get a more specific error message than
                 * other IO errors.
                 */
                int messageID = R.string.ERROR_SERVER_UNAVAILABLE_ERROR;
                
                if (e instanceof HttpResponseException)
                {
                    messageID = R.string.ERROR_COULD_NOT_RETRIEVE_CONFIG;
                }
                logPPSFailureError(messageID, "No network");
            }
        }
        return data;
    }

    private void logPPSFailureError(int messageID, String reason) 
    {
        String errorString = mContext.getString(messageID);
        logPPSFailureError(errorString, reason);
    }
    
    private void logPPSFailureError(String errorString, String reason) 
    {
        // Send an intent to the UI to say that PPS did not give us data.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance (mContext);
        Intent intent = new Intent ("com.cysadex.cp.Gamma.call.action.PPS_CONFIG_GOT");
        intent.putExtra ("error_message_id", errorString);
        localBroadcastManager.sendBroadcast (intent);
        AnalyticsAgent.logServiceEvent ("SYS EAS PPS retrieve failed", "Reason", reason);
    }
    
    // Work out when the next refresh time is and schedule for that.
    protected void schedulePPSRefresh (PPSData data)
    {
        // With a period of 0, mPPSRefreshTime is seconds after midnight, e.g. 5415 gives 01:30:15
        // today, or tomorrow if that time has passed. Otherwise the first call in this instance
        // picks a random time and later calls use exactly one period from now.
        long nextRetrievalInMs;
        if (ppsRefreshPeriodInMs == 0)
        {
            //take ppsdata refresh value as next refresh time of day
            Calendar c = Calendar.getInstance ();
            int hours = data.mPPSRefreshTime / 3600;
            int minutes = (data.mPPSRefreshTime % 3600) / 60;
            int seconds = data.mPPSRefreshTime % 60;
            
            c.set (Calendar.HOUR_OF_DAY, hours);
            c.set (Calendar.MINUTE, minutes);
            c.set (Calendar.SECOND, seconds);

            sLog.d ("Refresh time today is ", c.getTime ());

            //if refresh time is before now, add a day
            Calendar now = Calendar.getInstance ();
            if (c.before (now))
            {
                c.add (Calendar.DAY_OF_YEAR, 1);
            }

            sLog.i ("Next PPS refresh time (from PPS data) is ", c.getTime ());
            nextRetrievalInMs = c.getTimeInMillis ();
        }
        else
        {
            //take the refresh period as next retrieval time - but first time the alarm
            // will be randomised
            long currentTimeInMs = System.currentTimeMillis ();
            
            if (ppsRefreshTimeInitialized) //this is true after the first time round
            {
                nextRetrievalInMs = currentTimeInMs + ppsRefreshPeriodInMs;
            }
            else
            {
                ppsRefreshTimeInitialized = true;
                
                //Add a short delay, then randomise so that all devices don't refresh
                // their pps data at the same time
                nextRetrievalInMs = (long) (currentTimeInMs + (1000 + Math.random () * ppsRefreshPeriodInMs)); 
            }

            sLog.i ("Next PPS refresh time (from branding) is ", nextRetrievalInMs);

        }
        
        // Schedule the refresh.
        schedulePPSConfigRetry(nextRetrievalInMs);
    }
    
    /**
     * The refresh alarm and the retry alarm share this PendingIntent with request code 0, so
     * setting one replaces the other and cancel removes whichever is pending.
     */
    private PendingIntent getPPSConfigRetryOperation ()
    {
        Intent intent = new Intent (mContext, AccessionService.class).setAction ("com.cysadex.cp.Gamma.call.action.GET_PPS_CONFIG");
        return PendingIntent.getService (mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private void schedulePPSConfigRetry()
    {
        int whichClockElapsedRealTime = AlarmManager.ELAPSED_REALTIME_WAKEUP;
        long retrieveAtTimeInMs = SystemClock.elapsedRealtime() + PPS_CONFIG_RETRY_IN_MS;
    
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    
        PendingIntent operation = getPPSConfigRetryOperation();
        am.set(whichClockElapsedRealTime, retrieveAtTimeInMs, operation);
    }

    /**
     * RTC takes a wall-clock time and does not wake the device; the alarm is delivered at the next
     * wake-up after that time.
     */
    private void schedulePPSConfigRetry( long nextRetrieval)
    {
        int whichClockCurrentTime = AlarmManager.RTC;

        AlarmManager am = (AlarmManager) mContext.getSystemService  (Context.ALARM_SERVICE);

        PendingIntent operation = getPPSConfigRetryOperation ();

        am.set (whichClockCurrentTime, nextRetrieval, operation);
    }
    
    // Cancel any scheduled calls to get the PPS config
    protected void cancelScheduledPPSConfigRetry()
    {
        AlarmManager am = (AlarmManager) mContext.getSystemService (Context.ALARM_SERVICE);
        am.cancel (getPPSConfigRetryOperation ());
    }
    
    /**
     * A thread that applies new PPS data. If a call is active, applying the data waits
     * until the call has finished, so it is done in a separate thread.
     */
    private final class PPSConfigThread extends Thread
    {
        private PPSConfigThread()
        {
            super ("PPSConfig");
            sLog.i ("Created PPS Config Thread ", this);
        }

        @Override
        public void run ()
        {
            // Wait until there is no active call before applying the data.
            while (isActiveCall ())
            {
                sLog.i ("Delay applying updated PPS data while call in progress");
                try
                {
                    sleep (60000);
                }
                catch (InterruptedException e)
                {
                }
            }
    
            sLog.i ("Applying updated PPS data now");

            //sync on a separate lock object rather than this
            synchronized (mPPSDataLock)
            {
                // Update the network parameters
                mStore.setPPSData (mFuturePPSData);
                // This runs while the lock is held, so getPPSConfig on other threads blocks until
                // it returns.
                onPPSDataApplied ();

                mPPSConfigThread = null;
            }
            
        }
    }

    /**
     * Called on the PPSConfig thread, not on the thread that called getPPSConfig.
     */
    abstract boolean isActiveCall ();
    abstract void onPPSDataApplied ();


}
