/*
 * Forwards each media-button broadcast to AccessionService by retargeting the received intent at
 * that class, so the service gets the original action and extras.
 */
package com.cysadex.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cysadex.engine.AccessionService;
import com.cysadex.log.Logger;

public class RemoteControlReceiver extends BroadcastReceiver
{
	private static final Logger sLog = new Logger(RemoteControlReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent)
	{
		sLog.i("Broadcast received from media button");
		context.startService(intent.setClass(context, AccessionService.class));
	}
}
