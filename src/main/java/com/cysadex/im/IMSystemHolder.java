package com.cysadex.im;

import android.content.Context;

import com.cysadex.im.frontend.IMHelper;
import com.cysadex.log.Logger;

/**
 * This class manages the lifetime of the shared IMSystem object, so that all
 * callers have access to the same IMSystem instance.
 */
public class IMSystemHolder
{
    private static final Logger sLog = new Logger(IMSystemHolder.class);
    private static IMSystem sIMSystem;

    private IMSystemHolder()
    {
        // Static holder - no construction
    }

    /**
     * A getter that checks if IM is enabled, creating the IM system if so.
     * If IM is not enabled, then null is returned.
     * Note that if the calling code is not prepared to receive null, then the function
     * {@link com.cysadex.im.frontend.IMHelper#isIMEnabled(Context)} should be called
     * before calling this getter.
     */
    public synchronized static IMSystem getIMSystem(Context context)
    {
        // The method is synchronized so that concurrent callers share a single BaseIMSystem.
        if (IMHelper.isIMEnabled(context))
        {
            if (sIMSystem == null)
            {
                sIMSystem = new BaseIMSystem(context);
            }
        }
        else
        {
            sLog.i("IM not enabled, so no IMSystem to return");
            // The instance is dropped while IM is disabled, so re-enabling IM creates a new one.
            sIMSystem = null;
        }

        return sIMSystem;
    }

    /**
     * Set the holder's IM system to null, allowing for a new one to be
     * created if needed.
     */
    public synchronized static void clear()
    {
        // The next getIMSystem call creates a new instance if IM is enabled.
        sIMSystem = null;
    }
}
