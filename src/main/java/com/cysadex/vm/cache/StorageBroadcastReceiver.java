package com.cysadex.vm.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cysadex.log.Logger;

/**
 * Tells the Caches when external storage has been mounted, so that they can reconcile the cached
 * files with the database.
 */
public class StorageBroadcastReceiver extends BroadcastReceiver
{
    private static final Logger sLog = new Logger(StorageBroadcastReceiver.class);

    private final Caches mCaches;

    public StorageBroadcastReceiver(Caches caches)
    {
        mCaches = caches;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        sLog.d("Storage broadcast: ", intent.getAction());
        if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()))
        {
            // The platform marks media mounted read-only with the "read-only" extra.
            mCaches.onMediaMounted(intent.getBooleanExtra("read-only", false));
        }
    }
}
