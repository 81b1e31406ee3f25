/*
 * Forwards each received MMS broadcast, whatever its action, to AccessionService by retargeting
 * the same intent, but only while the user should be signed in; otherwise it only logs the action.
 */
package com.cysadex.im.mms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cysadex.engine.AccessionService;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;

public class MmsReceiver extends BroadcastReceiver {
    private static final Logger sLog = new Logger(MmsReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        sLog.i("Broadcast received, action: ", intent.getAction());
        if (IMHelper.shouldBeSignedIn(context)) {
            context.startService(intent.setClass(context, AccessionService.class));
        }
    }
}
