package com.cysadex.engine;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cysadex.log.Logger;

/**
 * The Android Service that provides a Sync Adapter to the Android Sync Framework
 */
public class MessagesSyncService extends Service
{

    private static final Logger sLog = new Logger(MessagesSyncService.class);

    // The Sync Adapter object. This is static and shared by all instances. The
    // Android SyncAdapter framework uses Service Binding to retrieve the
    // IBinder needed to interact with the Sync Adapter.
    private static MessagesSyncAdapter sMessagesSyncAdapter;

    private static final Object sSyncAdapterLock = new Object();

    public MessagesSyncService()
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        /*
         * Create the sync adapter as a singleton.
         */
        synchronized (sSyncAdapterLock)
        {
            // Created under the lock so concurrent service instances share a single adapter.
            if (sMessagesSyncAdapter == null)
            {
                sMessagesSyncAdapter = new MessagesSyncAdapter(
                        getApplicationContext());
            }
        }
    }

    @Override
    public void onDestroy()
    {
        sLog.d("onDestroy");
        // Clears the shared adapter; the next onCreate builds a new one.
        sMessagesSyncAdapter = null;
        super.onDestroy();
    }

    /**
     * Relies on onCreate having run first, which the framework does before binding.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        /*
         * Get the object that allows external processes to call onPerformSync().
         * The object is created in the base class code when the SyncAdapter
         * constructor is called.
         */
        return sMessagesSyncAdapter.getSyncAdapterBinder();
    }

}
