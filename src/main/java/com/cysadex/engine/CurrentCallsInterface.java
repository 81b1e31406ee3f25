package com.cysadex.engine;

import android.os.ResultReceiver;

import com.cysadex.calljump.CallStatus;
import com.cysadex.vm.exceptions.AccountException;

/**
 * DISABLED_TIME is 2000 ms, i.e. 2 seconds. Status tracking started by registerForCallStatuses
 * stays on until unregisterForCallStatuses is called for the same mailbox.
 */
public interface CurrentCallsInterface
{
    /** Disabled time, in ms */
    public static final int DISABLED_TIME = 2000;

    /**
     * Method to perform actual call jump.
     *
     * @param mailboxId Mailbox id of mailbox to which the call belongs
     * @param number Number to call jump to
     * @param pullCall True == pull call from different phone
     *                 False == push call to different phone.
     * @param callId call ID (Call-Id header value) for the call.
     * @param callback Receiver that is called back on completion
     */
    public void callJump(long mailboxId,
                         String number,
                         boolean pullCall,
                         String callId,
                         final ResultReceiver callback);

    /**
     * Registers to be notified about status changes in the current call
     *
     * @param mailboxId MailboxId of the mailbox to be registered for
     * @throws AccountException when the mailbox has not been found for
     *         the user
     */
    public CallStatus[] registerForCallStatuses(long mailboxId)
                                                throws AccountException;

    /**
     * Unregisters from status change notifications
     *
     * @param mailboxId MailboxId of the mailbox to be unregistered for
     */
    public void unregisterForCallStatuses(long mailboxId);
}
