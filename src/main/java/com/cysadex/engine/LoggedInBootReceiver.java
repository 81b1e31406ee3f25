package com.cysadex.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cysadex.common.Utils;
import com.cysadex.common.frontend.LoggedInHelper;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;

/**
 * A receiver that is notified when the device has booted up, and restarts the services that
 * should be running while the user is logged in.
 */
public class LoggedInBootReceiver extends BroadcastReceiver {

  private static final Logger sLog = new Logger(LoggedInBootReceiver.class);

  /**
   * Start the IM service if needed, and enable IM interception and the misc broadcast receiver
   * according to what the account allows.
   */
  @Override
  public void onReceive(Context context, Intent intent) {
    sLog.i("Device has booted up, start Android VM services");

    // Runs on every boot. Each toggle below is set from the account's current permissions, so a
    // component can be turned off as well as on.
    IMHelper.maybeStartIMService(context);
    Context appContext = context.getApplicationContext();
    LoggedInHelper.toggleEnableIMInterception(context,
        IMHelper.shouldBeSignedIn(appContext));
    // The misc receiver stays enabled if either VoIP or native voice is allowed. It is turned off
    // only when both are disallowed.
    LoggedInHelper.toggleEnableMiscBroadcastReceiver(Utils.isAccountVoipAllowed(appContext) ||
        Utils.isNativeVoiceAllowed(appContext));

  }

}
