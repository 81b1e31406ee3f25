package com.cysadex.engine.notifications;

import android.app.Notification;
import android.os.AsyncTask;

/**
 * Class responsible for performing evaluation of the notification for a single
 * {@link AbstractNotificationTracker}.
 */
class EvaluateNotificationTask extends AsyncTask<Void, Void, Void>
{
    // Fields
    private final AbstractNotificationTracker mTracker;
    private final NotificationController mController;

    private Notification mNotification;
    private NotificationID mId;

    /**
     * Construct an instance of the task used to evaluate notifications for the
     * {@link AbstractNotificationTracker} provided.
     *
     * @param tracker the tracker to perform evaluation for.
     * @param controller the NotificationController to push notifications to.
     */
    EvaluateNotificationTask(AbstractNotificationTracker tracker, NotificationController controller)
    {
        mTracker = tracker;
        mController = controller;
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        // Runs off the main thread, so evaluate and getNotification may do slow work. The result
        // reaches the controller only in onPostExecute, on the main thread.
        mTracker.evaluate();
        mId = mTracker.getId();

        if (mTracker.shouldSend())
        {
            mNotification = mTracker.getNotification();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        // A null notification clears whatever is shown under this ID. That happens when shouldSend
        // was false or the tracker built none.
        if (mNotification != null)
        {
            mController.setNotification(mId, mNotification);
        }
        else
        {
            mController.clearNotification(mId);
        }

        mTracker.disposeEvaluationTask(this);
    }

    /**
     * onPostExecute is not called for a cancelled AsyncTask, so the task must also be released
     * here.
     */
    @Override
    protected void onCancelled()
    {
        mTracker.disposeEvaluationTask(this);
    }
}
