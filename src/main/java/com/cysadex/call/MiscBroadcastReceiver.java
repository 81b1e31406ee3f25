package com.cysadex.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.core.content.ContextCompat;

import com.cysadex.engine.AccessionService;
import com.cysadex.log.Logger;

/**
 * Class to respond to broadcasts. Note that some broadcasts are received only
 * by Context.registerReceiver and by nothing listed in the manifest.
 *
 */
public class MiscBroadcastReceiver extends BroadcastReceiver
{
    private static final Logger sLog = new Logger(MiscBroadcastReceiver.class);
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        sLog.i("Broadcast received ", action);
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action) ||
            "com.cysadex.cp.Gamma.AccRemoved".equals(action) ||
            Intent.ACTION_USER_PRESENT.equals(action))
        {
            ContextCompat.startForegroundService(context, intent.setClass(context, AccessionService.class));
        }
    }

}
