/*
 * Turns the missed-call state held by the shared MissedCallIntent into the tracker's notification
 * result. evaluate sets mNotification and mSendNotification, which EvaluateNotificationTask reads
 * through shouldSend and getNotification right after calling it. Mailbox id changes are forwarded
 * to MissedCallIntent.
 */
package com.cysadex.engine.notifications;

import com.cysadex.engine.EngineContext;
import com.cysadex.log.Logger;

/**
 * Notification tracker responsible for tracking and generating Android Notifications
 * displaying the state of missed calls.
 */
public class MissedNotificationTracker extends AbstractNotificationTracker
{
    //===========================================================================
    // Data
    //===========================================================================

    private static final Logger sLog = new Logger(MissedNotificationTracker.class);

    //===========================================================================
    // Constructor
    //===========================================================================

    /**
     * Construct a new instance of {@link MissedNotificationTracker}.
     *
     * @param context The EngineContext within which the tasks are to execute
     */
    public MissedNotificationTracker(EngineContext context)
    {
        super(context);
    }

    //===========================================================================
    // Implementation
    //===========================================================================

    @Override
    public void updateMailboxId(long oldMailboxId, long newMailboxId)
    {
        // This re-keys only the persistent map; the notification-bar map keeps the entry under the
        // old id.
        MissedCallIntent.get().updateMailboxId(oldMailboxId, newMailboxId);
    }

    @Override
    public void evaluate()
    {
        // Reset first so that a notification from an earlier evaluation is not reused when nothing
        // is pending.
        mNotification = null;

        // With -1, getSticky takes the first key of the persistent map and looks it up in the
        // notification map. This yields null when that mailbox was cleared only from the bar, and
        // picks just one mailbox when several have missed calls.
        MissedCallIntent.MissedCallMailbox e =
            (MissedCallIntent.MissedCallMailbox)MissedCallIntent.get().triggeredNotification(mContext);

        if (e != null)
        {
            sLog.i("Got some missed calls, build notification");
            mNotification = e.toNotification(mContext);

            mSendNotification = true;
        }
        else
        {
            sLog.d("No missed calls");

            mSendNotification = false;
        }
    }

    /**
     * A fixed id makes each evaluation replace or clear the same notification slot.
     */
    @Override
    public NotificationID getId()
    {
        return NotificationID.MISSED_CALL;
    }
}
