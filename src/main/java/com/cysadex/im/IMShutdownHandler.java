package com.cysadex.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cysadex.log.Logger;

/**
 *  This class listens for broadcasts that the device is shutting down, and logs
 *  out of IM using the IM Processor.
 */
public class IMShutdownHandler extends BroadcastReceiver
{
    private static final Logger sLog = new Logger(IMShutdownHandler.class);

    /**
     * The processor is set only when IM is used and not otherwise.
     */
    static XmppImProcessor sIMProcessor;

    static void setImProcessor(XmppImProcessor imProcessor)
    {
        sIMProcessor = imProcessor;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        sLog.i("Broadcast received - device shutting down");

        // The field is copied to a local so that a concurrent reset to null between the check and
        // the call cannot cause a null dereference.
        XmppImProcessor imProcessor = sIMProcessor;
        if (imProcessor != null)
        {
            imProcessor.onIMLogout(false, false);
        }
    }

}
