package com.cysadex.engine;

import static org.junit.Assert.assertEquals;

import com.cysadex.cp.Gamma.BuildConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * COMET long polls grow while the network holds them and shrink when it drops them.
 */
@RunWith(RobolectricTestRunner.class)
public class CometRequestDiscoveryTest
{
    private long mNow = 1000000L;

    @Test
    public void timeoutAdaptsToTheNetwork()
    {
        EngineContext context =
                new EngineContext(Robolectric.buildService(AccessionService.class).get())
                {
                    @Override
                    public long currentTimeMillis()
                    {
                        return mNow;
                    }
                };
        CometRequestDiscovery discovery = new CometRequestDiscovery(context);

        long initial = BuildConfig.BRAND_COMET_INITIAL_POLL;
        assertEquals(initial, discovery.getTimeout());
        assertEquals(initial + BuildConfig.BRAND_COMET_SOCKET_DELTA, discovery.getSocketTimeout());

        // Polls the server ends with no events grow the timeout, up to the maximum.
        discovery.onServerTimeout();
        assertEquals(initial + BuildConfig.BRAND_COMET_INCREMENT, discovery.getTimeout());
        for (int i = 0; i < 100; i++)
        {
            discovery.onServerTimeout();
        }
        assertEquals(BuildConfig.BRAND_COMET_MAX_POLL, discovery.getTimeout());

        // A dropped poll shrinks it, and it does not grow again until the pause is over.
        discovery.onCometSocketTimeout();
        long shrunk = BuildConfig.BRAND_COMET_MAX_POLL - BuildConfig.BRAND_COMET_DECREMENT;
        assertEquals(shrunk, discovery.getTimeout());
        mNow += BuildConfig.BRAND_COMET_GROWTH_PAUSE - 1;
        discovery.onServerTimeout();
        assertEquals(shrunk, discovery.getTimeout());
        mNow += 1;
        discovery.onServerTimeout();
        assertEquals(BuildConfig.BRAND_COMET_MAX_POLL, discovery.getTimeout());

        // It never shrinks below the minimum.
        for (int i = 0; i < 100; i++)
        {
            discovery.onCometSocketTimeout();
        }
        assertEquals(BuildConfig.BRAND_COMET_MIN_POLL, discovery.getTimeout());
    }
}
