/*
 * Passes an MMS-sent broadcast on to AccessionService only when the user should be signed in,
 * copying the broadcast's result code into the same intent as the extra "mms status code".
 */
package com.cysadex.im.mms;

import android.content.Context;
import android.content.Intent;

import com.klinker.android.send_message.MmsSentReceiver;
import com.cysadex.engine.AccessionService;
import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;

public class CustomMmsSentReceiver extends MmsSentReceiver {
    private static final Logger sLog = new Logger(CustomMmsSentReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        sLog.i("Broadcast received - MMS Sent intent");
        if (IMHelper.shouldBeSignedIn(context)) {
            context.startService(intent.setClass(context, AccessionService.class).putExtra("mms status code", getResultCode()));
        }
    }
}
