/*
 * Watches SIP REGISTER result codes for NAT trouble. A 408 timeout that directly follows a 200
 * counts as suspicious, and the second such timeout raises a transport-failure status, logs an
 * analytics event and reports bad NAT. mLast holds the previous code, so every decision depends on
 * the order of onRegResult calls.
 */
package com.cysadex.call;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.analytics.AnalyticsUtils;
import com.cysadex.common.MailboxId;
import com.cysadex.engine.EngineContext;
import com.cysadex.engine.notifications.SoftphoneStatusIntent;

import java.net.HttpURLConnection;

/**
 * Timeout on REGISTER suggests NAT problems.
 *
 * This state machine counts REGISTER timeouts that directly follow a successful
 * REGISTER; when the count reaches 2 it raises the transport failure and reports
 * the bad NAT. Two consecutive timeouts reset the count.
 *
 * Two consecutive successes reset the count and clear the alarm.
 */
public class NatTracker
{
    private final EngineContext mContext;
    private final SipStore mStore;
    private int mSuccessTimeoutCount;
    private boolean mAlarmSet;
    private int mLast;

    public NatTracker(EngineContext context) {
        mContext = context;
        mStore = mContext.getSipStore();
        // Publishes a cleared transport-failure status at the start, matching the initial false of
        // mAlarmSet.
        SoftphoneStatusIntent.get().raiseTransportFailure(
                mContext,
                MailboxId.getFromSharedPrefs(context),
                mStore.getCPUsername(),
                false
        );
    }

    private void setAlarm() {
        if(!mAlarmSet) {
            mAlarmSet = true;
            SoftphoneStatusIntent.get().raiseTransportFailure(
                    mContext,
                    MailboxId.getFromSharedPrefs(mContext),
                    mStore.getCPUsername(),
                    true
                    );
            AnalyticsAgent.logEvent("SYS Registration unreliable", AnalyticsUtils.getNetworkAndGeoParams(mContext));
            mContext.getRegistrationReporter().reportBadNat();
        }
    }

    private void clearAlarm() {
        if(mAlarmSet) {
            mAlarmSet = false;
            SoftphoneStatusIntent.get().raiseTransportFailure(
                    mContext,
                    MailboxId.getFromSharedPrefs(mContext),
                    mStore.getCPUsername(),
                    false
                    );
            mContext.getRegistrationReporter().clearBadNat();
        }
    }

    public void onRegResult(int result) {
        if (result == HttpURLConnection.HTTP_OK)
        {
            // A 200 after a 408 does not reset the count. So 200, 408, 200, 408 reaches 2 and sets
            // the alarm, while only 200 then 200 clears it.
            if(mLast == HttpURLConnection.HTTP_OK) {
                mSuccessTimeoutCount = 0;
                clearAlarm();
            }
        }
        else if(result == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
        {
            if(mLast == HttpURLConnection.HTTP_OK)
            {
                ++mSuccessTimeoutCount;
                // The count can pass 2, since a third 200-408 pair makes it 3. setAlarm fires only
                // on reaching exactly 2 and is also guarded by mAlarmSet.
                if(mSuccessTimeoutCount == 2)
                {
                    setAlarm();
                }
            }
            else if(mLast == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
            {
                // For 200, 408, 408 the count goes to 1 and then back to 0, so back-to-back
                // timeouts never build toward the alarm.
                mSuccessTimeoutCount = 0;
            }
        }
        else
        {
            mSuccessTimeoutCount = 0;
        }
        mLast = result;
    }

    public void clear() {
        mSuccessTimeoutCount = 0;
        // Setting mLast to 0 means the next result is not matched against any earlier success.
        mLast = 0;
        clearAlarm();
    }
}
