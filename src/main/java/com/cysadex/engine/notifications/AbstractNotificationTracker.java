package com.cysadex.engine.notifications;

import android.app.Notification;

import com.cysadex.engine.EngineContext;
import com.cysadex.engine.MailboxDBAdapter;
import com.cysadex.log.Logger;

/**
 * Base for trackers that decide whether one kind of notification should be sent; evaluate() sets
 * mSendNotification and mNotification, which shouldSend() and getNotification() then report.
 */
public abstract class AbstractNotificationTracker {

    protected static final Logger sLog = new Logger(AbstractNotificationTracker.class);

    /**
     * -1 until a mailbox is known.
     */
    protected long mMailboxId = -1;

    // True if a notification should be sent for this notification tracker state
    protected boolean mSendNotification;

    // The current notification (if SendNotification is true)
    protected Notification mNotification;

    // Context and database (retrieved from the Context)
    protected final EngineContext mContext;
    protected final MailboxDBAdapter mDb;

    // The (single) outstanding task (if any).
    private EvaluateNotificationTask mTask;

    // Lock to be used for all manipulation of mTask
    private final Object mTaskLock = new Object();

    AbstractNotificationTracker(EngineContext context) {
        mContext = context;
        mDb = mContext.getDb();
    }

    /**
     * @return whether a notification should be sent for this tracker state.
     */
    public boolean shouldSend() {
        return mSendNotification;
    }

    /**
     * @return the notification for this tracker state
     */
    public Notification getNotification() {
        sLog.d("get notification for ", this);
        return mNotification;
    }

    /**
     * Set the task currently being used to evaluate this notification tracker.
     * Cancels any previous task.
     * @param task The task now evaluating this tracker.
     */
    void setEvaluationTask(EvaluateNotificationTask task) {
        // Only one evaluation task is current at a time. The previous one is cancelled before it
        // is replaced, under the same lock that disposeEvaluationTask uses.
        synchronized (mTaskLock) {
            if (mTask != null) {
                mTask.cancel(false);
            }

            mTask = task;
        }
    }

    /**
     * Forgets the given evaluation task if it is still the current one,
     * without cancelling it.
     */
    void disposeEvaluationTask(EvaluateNotificationTask task) {
        synchronized (mTaskLock) {
            // Identity check, so an older task that finishes late cannot clear the slot of a newer
            // task.
            if (mTask == task) {
                mTask = null;
            }
        }
    }

    /**
     * @return the NotificationID of this notification type.
     */
    public abstract NotificationID getId();

    /**
     * (Re-)evaluate this state tracker, i.e. check whether a notification
     * should be sent and if so with what content.
     */
    public abstract void evaluate();

    /**
     * @param oldMailboxId The old mailbox ID
     * @param newMailboxId The new mailbox ID
     *
     * Updates the problems which have been raised so they apply
     * to the new mailbox.
     */
    public abstract void updateMailboxId(long oldMailboxId, long newMailboxId);

}
