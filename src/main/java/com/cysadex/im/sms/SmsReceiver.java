package com.cysadex.im.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cysadex.engine.AccessionService;
import com.cysadex.log.Logger;

/**
 * A BroadcastReceiver for intents related to SMS and MMS messages where we just need to
 * forward the intent to the AccessionService.
 */
public class SmsReceiver extends BroadcastReceiver
{
  private static final Logger sLog = new Logger(SmsReceiver.class);

  /**
   * Every broadcast is forwarded to AccessionService by redirecting the same intent, so its action
   * and extras are kept.
   */
  @Override
  public void onReceive(Context context,
                        Intent intent)
  {
    String action = intent.getAction();
    sLog.i("Broadcast received, action: ", action);

    // If we receive notification that the underlying native SMS client has sent an SMS,
    // make sure we add the result code to the intent.
    if ("com.cysadex.cp.Gamma.im.action.ON_NATIVE_SENT".equals(action))
    {
      // The result code is only available from the broadcast itself, so it must be copied onto the
      // intent before forwarding.
      intent.putExtra("sms status code",
                      getResultCode());
    }

    context.startService(intent.setClass(context,
                                         AccessionService.class));
  }
}
