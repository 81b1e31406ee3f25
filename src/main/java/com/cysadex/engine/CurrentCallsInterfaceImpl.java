/*
 * Routes call-jump and call-status requests from the UI to the mailbox's WorkRequestManager, which
 * it looks up through the mailbox manager. callJump builds an alert-info string naming this client
 * and kicks a jump with it. The resulting status reaches the caller's ResultReceiver as a result
 * code equal to the status ordinal, with no bundle. Registering turns on status tracking, wakes
 * the comet connection and returns the current statuses. Unregistering turns tracking off.
 */
package com.cysadex.engine;

import android.os.ResultReceiver;

import com.cysadex.calljump.CallJumpCallback;
import com.cysadex.calljump.CallJumpData;
import com.cysadex.calljump.CallStatus;
import com.cysadex.common.Utils;
import com.cysadex.log.Logger;
import com.cysadex.vm.exceptions.AccountException;

/**
 *  This class is the implementation provided to upper layers, primarily the UI
 *  to perform ongoing call related actions such as call jump.
 */
class CurrentCallsInterfaceImpl implements CurrentCallsInterface
{
    private static final Logger sLog = new Logger(CurrentCallsInterfaceImpl.class);
    private final EngineContext mContext;

    CurrentCallsInterfaceImpl(EngineContext context)
    {
        mContext = context;
    }

    @Override
    public void callJump(long mailboxId,
                         String number,
                         boolean pullCall,
                         String callId,
                         final ResultReceiver callback)
    {
        sLog.d("callJump for mbx ", mailboxId);
        String clientId = Utils.getClientId(mContext);

        // Example: with client id abc, a pull gives "info=X-MSW-client-jumpto;id=abc" and a push
        // gives "...;id=!abc".
        StringBuilder alert = new StringBuilder("info=");
        alert.append("X-MSW-client-jumpto");
        alert.append(";id=");
        // pullCall false means push, which is marked by a "!" placed before the client id.
        if (!pullCall)
        {
            sLog.d("pushing the call");
            alert.append("!");
        }
        alert.append(clientId);

        CallJumpData data = new CallJumpData();
        data.setCallId(callId);
        data.setTargetAlertInfo(alert.toString());
        data.setTargetNumber(number);

        try
        {
            // Do the call jump on the given mailbox.
            WorkRequestManager activeWrm = mContext.getMailboxManager().
                                                    findWorkRequestManager(mailboxId);
            activeWrm.kick(WorkRequestManager.KICK_JUMP_CALL,
                           data,
                           (status) ->
                    {
                        sLog.d("onCallJumpStatusReturned: ", status);
                        // The receiver decodes the outcome from the ordinal alone, since the
                        // bundle is null.
                        callback.send(status.ordinal(), null);
                    });
        }
        catch (AccountException e)
        {
            sLog.exception("Failed to perform call jump", e);
            // An unknown mailbox is reported through the same receiver as FAILED, so the caller
            // still gets an answer.
            callback.send(CallJumpCallback.CallJumpStatus.FAILED.ordinal(), null);
        }
    }

    @Override
    public CallStatus[] registerForCallStatuses(long mailboxId)
        throws AccountException
    {
        sLog.d("registerForCallStatuses for mbx ", mailboxId);

        // need the workrequestmanager so we can tell it to watch for the status,
        // and we need the mailboxmanager to get it
        MailboxManager mailboxManager = mContext.getMailboxManager();
        // An AccountException from this lookup propagates to the caller, unlike in
        // unregisterForCallStatuses.
        WorkRequestManager mbxWrm = mailboxManager.findWorkRequestManager(mailboxId);
        sLog.d("got WRM");
        // Tracking is switched on, then the comet connection is woken, then a snapshot of the
        // current statuses is returned.
        mbxWrm.trackCurrentCallStatus();
        mailboxManager.kick(mailboxId, WorkRequestManager.KICK_WAKE_COMET);
        return mbxWrm.getCallStatus();
    }

    @Override
    public void unregisterForCallStatuses(long mailboxId)
    {
        sLog.d("unregisterForCallStatuses for mbx ", mailboxId);
        MailboxManager mailboxManager = mContext.getMailboxManager();

        try
        {
            WorkRequestManager mbxWrm = mailboxManager.findWorkRequestManager(mailboxId);
            sLog.d("got WRM");
            mbxWrm.stopTrackingCurrentCallStatus();
        }
        catch (AccountException e)
        {
            // An unknown mailbox is only logged here, and the caller sees no error.
            sLog.exception("Unable to unregister call jump status", e);
        }
    }

}
