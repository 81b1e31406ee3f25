package com.cysadex.engine;

import com.cysadex.cp.Gamma.BuildConfig;
import com.cysadex.log.Logger;

/**
 * Discovers how long a COMET long poll can be held open on the current network.
 *
 * The poll timeout starts at the brand's initial value. Each long poll that the server ends
 * with no events shows the connection survived the whole timeout, so the timeout grows by the
 * brand's increment, up to its maximum. A socket timeout shows the network dropped the held
 * request, so the timeout shrinks by the brand's decrement, down to its minimum, and growth
 * pauses for the brand's growth pause. The socket timeout is the poll timeout plus a delta, so
 * the server always answers first on a good connection.
 */
public class CometRequestDiscovery
{
    private static final Logger sLog = new Logger(CometRequestDiscovery.class);

    private final EngineContext mContext;

    // The timeout asked of the server for a long poll, in milliseconds
    private long mTimeout = BuildConfig.BRAND_COMET_INITIAL_POLL;

    // The time before which the timeout must not grow again
    private long mGrowthPausedUntil;

    public CometRequestDiscovery(EngineContext context)
    {
        mContext = context;
    }

    public synchronized long getTimeout()
    {
        return mTimeout;
    }

    public synchronized int getSocketTimeout()
    {
        return (int) (mTimeout + BuildConfig.BRAND_COMET_SOCKET_DELTA);
    }

    /**
     * A long poll was held for the whole timeout and ended with no events.
     */
    public synchronized void onServerTimeout()
    {
        if (mContext.currentTimeMillis() < mGrowthPausedUntil)
        {
            sLog.d("Not growing the COMET timeout, growth paused");
            return;
        }

        mTimeout = Math.min(mTimeout + BuildConfig.BRAND_COMET_INCREMENT,
                            BuildConfig.BRAND_COMET_MAX_POLL);
        sLog.i("COMET timeout now ", mTimeout);
    }

    /**
     * The network dropped a long poll before the server answered it.
     */
    public synchronized void onCometSocketTimeout()
    {
        mTimeout = Math.max(mTimeout - BuildConfig.BRAND_COMET_DECREMENT,
                            BuildConfig.BRAND_COMET_MIN_POLL);
        mGrowthPausedUntil = mContext.currentTimeMillis() + BuildConfig.BRAND_COMET_GROWTH_PAUSE;
        sLog.i("COMET socket timeout, timeout now ", mTimeout);
    }
}
