package com.cysadex.rating;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

import com.cysadex.common.BrandingUtils;
import com.cysadex.common.Constants;
import com.cysadex.engine.EngineContext;
import com.cysadex.log.Logger;

import java.util.concurrent.TimeUnit;

/**
 * Decides when to ask for a rating. It counts at most one use per day in shared preferences. A
 * notification is raised from the main activity once 5 days of use have been counted and the gap
 * since the last notification has passed.
 */
public class NotificationChecker {
    private static final Logger sLog = new Logger(NotificationChecker.class);

    public static final String RATING_PREF_NAME = "RatingNotifications";
    private static final String USE_COUNT = "useCount";
    private static final String LAST_RAISED_TIME = "timeLastNotificationRaised";
    public static final String NOTIF_INTERACTED_WITH = "wasNotificationInteractedWith";
    private static final String STOP_NOTIFICATIONS = "preventRatingNotifications";
    private static final String LAST_USE_TIME = "timeOfLastUse";
    private static final String FEEDBACK_SENT = "wasFeedbackSent";

    /**
     * Gaps are in days and are multiplied by DELAY_UNIT, which is one day, 86,400,000 ms. For
     * example, 10 days is 864,000,000 ms.
     */
    private static int DAYS_BETWEEN_NOTIFS_SHORT = 10;
    private static int DAYS_BETWEEN_NOTIFS_LONG = 120;
    private static int USAGES_FOR_ENGAGEMENT = 5;
    private static long DELAY_UNIT = TimeUnit.DAYS.toMillis(1);

    public enum UseLocation {
        MAIN_ACTIVITY,
        TRACKED_CALL,
        ACCESSION_MEETING
    }

    private final EngineContext mContext;
    private final SharedPreferences mPreferences;
    private final RatingNotificationGenerator mNotificationGenerator;

    public NotificationChecker(EngineContext context) {
        mContext = context;
        mPreferences = mContext.getSharedPreferences(RATING_PREF_NAME, Context.MODE_PRIVATE);
        mNotificationGenerator = new RatingNotificationGenerator(mContext);
    }

    public void notifyOfUse(UseLocation useLocation) {
        sLog.d("Being notified by " + useLocation.toString());

        // While feedback is disallowed, the count is reset, so use gathered before a "don't ask"
        // does not carry over.
        if (isFeedbackAllowed()) {

            if(!isWaitPeriod()) {
                sLog.d("Long wait is over");
                long lastUse = mPreferences.getLong(LAST_USE_TIME, 0);

                // LAST_USE_TIME stores a day start, so every later use on the same day compares
                // equal and is not counted again.
                if(getDayStart() > lastUse) {
                    int usecount = mPreferences.getInt(USE_COUNT, 0);
                    mPreferences.edit().putInt(USE_COUNT, usecount + 1).apply();
                    mPreferences.edit().putLong(LAST_USE_TIME, getDayStart()).apply();
                    sLog.i("Use counted towards tracking feedback. We now have: " + usecount);
                } else {
                    sLog.d("Not since last time period. Current time floor: " + getDayStart()
                        + ", Last use: " + lastUse);
                }

                // Only uses from the main activity can raise the notification. Other locations
                // only add to the count.
                if(useLocation == UseLocation.MAIN_ACTIVITY) {
                    sLog.d("Checking for notification") ;
                    checkForNotification();
                }
            } else {
                sLog.i("Notify not allowed when waiting for long time period to elapse");
                sLog.d("Use count is " + mPreferences.getInt(USE_COUNT, 0));
            }

        } else {
            sLog.d("Notify not allowed when checking for notification");
            mPreferences.edit().putInt(USE_COUNT, 0).apply();
        }
    }

    public void setStopRequest() {
        sLog.i("User has requested no more feedback requests - don't Ask Again");
        mPreferences.edit().putBoolean(STOP_NOTIFICATIONS, true).apply();
    }

    /**
     * Resets the count so that 5 new days are needed. The flag also switches the gap from 10 to
     * 120 days.
     */
    public void setNotifInteractedWith() {
        sLog.i("Marking that the notification was interacted with");
        mPreferences.edit().putInt(USE_COUNT, 0).apply();
        mPreferences.edit().putBoolean(NOTIF_INTERACTED_WITH, true).apply();
    }

    public void setFeedbackSent() {
        sLog.i("Marking that feedback has been sent");
        mPreferences.edit().putBoolean(FEEDBACK_SENT, true).apply();
    }

    /**
     * Shows the icon on the day the notification was raised. After that day, it shows only if a
     * notification was ever raised and not yet answered. A stored time of 0 means none was ever
     * raised.
     */
    public boolean showRatingIcon() {
        boolean feedbackSent = mPreferences.getBoolean(FEEDBACK_SENT, false);

        if(isFeedbackAllowed() && !feedbackSent) {
            //Check the most recent time the notification was raised
            long lastRaisedTime = mPreferences.getLong(LAST_RAISED_TIME, 0);
            //Check if the user has interacted with the notification in the past
            boolean wasNotificationInteractedWith = mPreferences.getBoolean(NOTIF_INTERACTED_WITH, false);
            boolean result;

            sLog.d("Getting the last raised time for the icon check");
            long dayStart = getDayStart();

            //If we're in the same time period as the last time the notification was raised
            if(lastRaisedTime == dayStart) {
                //The user should be shown the icon
                sLog.d("We're in the same time period as the last time the notification was "
                    + "raised, so we want to show the icon.");
                result = true;
            } else {
                //If the last time the notification was raised is not 0, and the user has not interacted
                //with the notification, show the icon
                if (lastRaisedTime == 0 || wasNotificationInteractedWith) {
                    result = false;
                } else {
                    //The user should be shown the icon
                    sLog.d("The user hasn't interacted with the notification yet, so we want "
                        + "to show the icon.");
                    result = true;
                }
            }

            return result;
        } else {
            sLog.d("Hiding the icon");
            return false;
        }
    }

    public SharedPreferences getPrefs() {
        return mPreferences;
    }

    //Checks whether we have reached the engagement threshold, and if we have, generates a
    // notification to ask the user for feedback.
    private void checkForNotification() {
        if (isFeedbackAllowed()) {
            //Check whether we have reached the engagement threshold and if we are in a new time
            // period since the last notification, and if so, generate a notification
            if (engagedCheck() && timeCheck()) {
                mNotificationGenerator.raiseNotification();
                sLog.d("Setting the last raised time of the notification");
                // The stored day start must match getDayStart() exactly for the icon to show on
                // the same day. Clearing the interacted flag makes the next gap the short one.
                mPreferences.edit().putLong(LAST_RAISED_TIME, getDayStart()).apply();
                mPreferences.edit().putBoolean(NOTIF_INTERACTED_WITH, false).apply();
                mPreferences.edit().putBoolean(FEEDBACK_SENT, false).apply();
            }
        } else {
            sLog.d("Feedback not allowed when checking for notification");
        }
    }

    //Check if the amount of time specified by the time period has elapsed since the last
    // notification was raised
    private boolean timeCheck() {
        boolean result;
        long desiredTimePeriod = getTimePeriod();
        long lastRaisedTime = mPreferences.getLong(LAST_RAISED_TIME, 0);
        long dayStart = getDayStart();

        // Example: raised at day start D with no interaction. The next one needs dayStart >= D +
        // 864,000,000. If it was never raised (0), any current day passes.
        if (dayStart >= lastRaisedTime + (DELAY_UNIT * desiredTimePeriod)) {
            sLog.d("Time has elapsed as " + dayStart + " >= ("
                + lastRaisedTime + " + " + DELAY_UNIT + "x" + desiredTimePeriod + ")");
            result = true;
        } else {
            sLog.d(
                "Time hasn't elapsed as " + dayStart + " < ("
                    + lastRaisedTime + " + " + DELAY_UNIT + "x" + desiredTimePeriod + "). "
                    + (desiredTimePeriod - ((dayStart - lastRaisedTime) / DELAY_UNIT)) + " time "
                    + "periods left");
            result = false;
        }
        return result;
    }

    //Return the time period - 10 days if the user has not previously interacted with the
    // notification, 120 days otherwise
    private long getTimePeriod() {
        long desiredTimePeriod;
        if (!mPreferences.getBoolean(NOTIF_INTERACTED_WITH, false)) {
            desiredTimePeriod = DAYS_BETWEEN_NOTIFS_SHORT;
        } else {
            desiredTimePeriod = DAYS_BETWEEN_NOTIFS_LONG;
        }
        return desiredTimePeriod;
    }

    private boolean isWaitPeriod() {
        boolean result = false;
        //Check if the user has engaged with the app since the last time notified, and if we are in
        // a new time period since the last notification
        long dayStart = getDayStart();
        long lastRaisedTime = mPreferences.getLong(LAST_RAISED_TIME, 0);
        long desiredTimePeriod = getTimePeriod();

        // The wait blocks counting only in the 120-day period that follows an interaction. During
        // the 10-day period, use is still counted.
        if(dayStart < (lastRaisedTime + (DELAY_UNIT * desiredTimePeriod))
             && desiredTimePeriod == DAYS_BETWEEN_NOTIFS_LONG) {
            result = true;
            sLog.d("Long wait");
        }

        return result;
    }

    private boolean engagedCheck() {
        boolean result;
        // The threshold is 5 counted days, not 5 launches.
        if (mPreferences.getInt(USE_COUNT, 0) >= USAGES_FOR_ENGAGEMENT) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Local midnight of today in milliseconds. It stays the same for the whole day, and callers
     * rely on this for equality checks.
     */
    private long getDayStart() {
        Time now = new Time();
        now.setToNow();
        now.hour = 0;
        now.minute = 0;
        now.second = 0;
        return now.toMillis(false);
    }

    private boolean isFeedbackAllowed() {
        sLog.d("Don't ask is "+ mPreferences.getBoolean(STOP_NOTIFICATIONS,false));
        // All three conditions must hold. A "don't ask" stored by setStopRequest disables
        // everything, including the icon.
        return !mPreferences.getBoolean(STOP_NOTIFICATIONS,false) && BrandingUtils.isUserFeedbackEnabled()
            && Constants.getBoolean(mContext, "com.cysadex.cp.Gamma.AnalyticsEnabled", true);
    }
}
