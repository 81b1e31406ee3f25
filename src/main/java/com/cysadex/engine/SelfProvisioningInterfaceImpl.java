package com.cysadex.engine;

import androidx.annotation.NonNull;

import com.cysadex.log.Logger;
import com.cysadex.login.SelfProvConfigCallback;
import com.cysadex.login.SelfProvisioningInterface;

public class SelfProvisioningInterfaceImpl implements SelfProvisioningInterface {
    private static final Logger sLog = new Logger(SelfProvisioningInterfaceImpl.class);

    private final EngineContext mContext;

    SelfProvisioningInterfaceImpl(EngineContext context) {
        mContext = context;
    }

    /**
     * @param aCallback if the data retrieval was successful the callback will be supplied with the required
     *                  data as well as the fact that it has worked.
     */
    @Override
    public void requestUrlParameters(
            @NonNull SelfProvConfigCallback aCallback) {
        sLog.d("requestUrlParameters");

        // Each call starts a new thread with no de-duplication. The callback runs on that thread,
        // not on the caller's.
        Thread aThread = new SelfProvConfigThread(mContext, aCallback);
        aThread.start();
    }
}
