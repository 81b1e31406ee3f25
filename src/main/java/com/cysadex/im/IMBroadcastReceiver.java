package com.cysadex.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.core.content.ContextCompat;

import com.cysadex.engine.AccessionService;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;

/**
 * Broadcast receiver for incoming intents
 */
public class IMBroadcastReceiver extends BroadcastReceiver
{
  private static final Logger sLog = new Logger(IMBroadcastReceiver.class);

  @Override
  public void onReceive(Context context, Intent intent)
  {
    String intentAction = intent.getAction();
    sLog.i("Broadcast received ", intentAction);

    // setClass changes the received intent itself, so AccessionService is started with the
    // original broadcast action.
    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intentAction)) {
      // Network state has changed; start the AccessionService to attempt to
      // reconnect.  Only do this if we should be signed in.
      if (IMHelper.shouldBeSignedIn(context)) {
        // This can be called from the background, so start the service as a
        // foreground service.
        ContextCompat.
          startForegroundService(context,
                           intent.setClass(context, AccessionService.class));
      }
    }
    else if (Intent.ACTION_USER_PRESENT.equals(intentAction)) {
      // The user is present; if we should be signed in, notify the service so
      // that it can determine whether to start signing in.
      // This can be called from the background, so start the service as a
      // foreground service.
      if (IMHelper.shouldBeSignedIn(context)) {
        // Same forwarding as for connectivity changes: the broadcast intent itself is redirected
        // to the service.
        ContextCompat.
          startForegroundService(context,
                           intent.setClass(context, AccessionService.class));
      }
    }
  }
}
