/*
 * Turns click-to-dial requests from the UI into kicks on the mailbox manager for one mailbox.
 * Making a call packs the source and target numbers into a CTDCallData and returns whatever that
 * kick returns. Ending and cancelling first log an analytics event and then kick. Cancelling
 * reuses the make-call kick code with a true flag rather than a code of its own.
 */
package com.cysadex.engine;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.ctd.CTDCallData;
import com.cysadex.ctd.CTDCallInterface;
import com.cysadex.log.Logger;

/**
 * This is the CTDCallInterface used when talking to the UI.
 */
public class CtdCallInterfaceImpl implements CTDCallInterface
{
    private final EngineContext mContext;
    private static final Logger sLog = new Logger(CtdCallInterfaceImpl.class);

    /**
     * Constructor.
     *
     * @param context Android context
     */
    CtdCallInterfaceImpl(final EngineContext context)
    {
        mContext = context;
    }

    /**
     * The mailbox id is a boxed Long and is unboxed with longValue, so passing null throws
     * NullPointerException.
     */
    @Override
    public CTDCallData makeCTDCall(final Long mailboxId,
                                   final String sourceNumberUserOptions,
                                   final String targetNumberUserOptions)
    {
        sLog.d("Make CTD call between ", sourceNumberUserOptions, " and ", targetNumberUserOptions);
        CTDCallData ctdCallData = new CTDCallData();
        ctdCallData.setSourceNumber(sourceNumberUserOptions);
        ctdCallData.setTargetNumber(targetNumberUserOptions);

        // The cast expects the make-call kick to return a CTDCallData or null; any other result
        // type would throw ClassCastException.
        return (CTDCallData)(mContext.getMailboxManager().kick(mailboxId.longValue(),
                                                               WorkRequestManager.KICK_MAKE_CTD_CALL,
                                                               ctdCallData));
    }

    @Override
    public void endCTDCall(final Long mailboxId)
    {
        sLog.d("End CTD call");
        AnalyticsAgent.logEvent("CTD ended");

        mContext.getMailboxManager().kick(mailboxId.longValue(),
                                          WorkRequestManager.KICK_END_CTD_CALL);
    }

    @Override
    public void cancelCTDCall(final Long mailboxId)
    {
        sLog.d("Cancel CTD call");
        AnalyticsAgent.logEvent("CTD cancelled");

        // Same code as making a call; the trailing true is what marks this kick as a cancel.
        mContext.getMailboxManager().kick(mailboxId.longValue(),
                                          WorkRequestManager.KICK_MAKE_CTD_CALL,
                                          true /* cancel CTD */);
    }
}
