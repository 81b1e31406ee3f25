package com.cysadex.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {
    private static final Logger sLog = new Logger(TimeUtils.class);
    private final Context mContext;
    private final Resources mResources;

    public TimeUtils(Context app_context) {
        mContext = app_context;
        mResources = mContext.getResources();
    }

    /**
     * Get the date in formatted form.
     * System settings automatically pick the best format based on locale.
     * Use this to get the date for the details view.
     * Return value e.g. Today, 7:16 PM
     * Return value e.g. Dec 16, 2011, 5:22 PM
     *
     * @param date The date.
     * @return The formatted date.
     */
    public String getDateFromLongForDetails(long date) {
        return getDateFromLong(date, true, true);
    }

    /**
     * Get the date in formatted form.
     * System settings automatically pick the best format based on locale.
     * Use this to get the date for the messages view.
     * Return value e.g. 7:16 PM
     * Return value e.g. Dec 16
     *
     * @param date The date.
     * @return The formatted date.
     */
    public String getDateFromLongForList(long date) {
        return getDateFromLong(date, false, false);
    }

    /**
     * Get the date in formatted form.
     * System settings automatically pick the best format based on locale.
     * Use this to get the date for the messages status bar notification.
     * Return value e.g. 7:16 PM
     * Return value e.g. Dec 16, 2011, 5:22 PM
     *
     * @param date The date.
     * @return The formatted date.
     */
    public String getDateFromLongForNotification(long date) {
        return getDateFromLong(date, true, false);
    }

    /**
     * Used to get the date in formatted form, the type of formatting is controlled by the
     * parameters passed to it.
     * System settings automatically pick the best format based on locale.
     * Return value e.g. Today, 7:16 PM
     * Return value e.g. Dec 16, 2011, 5:22 PM
     *
     * @param date The date.
     * @param showTime True if want to also show the time for dates other than today
     * @param todayToCheck True if want to check and prefix "Today". This is only true for details
     * @return The formatted date.
     */
    private String getDateFromLong(long date, boolean showTime, boolean todayToCheck) {
        // A date counts as "today" when it is after local midnight and no more than 24 hours past
        // it. Only then is the time shown alone, wrapped in time_today when todayToCheck is set.
        String time;

        Calendar startOfToday = getMidnight();

        if ((date > startOfToday.getTimeInMillis()) &&
                ((date - startOfToday.getTimeInMillis()) <= MILLIS_PER_DAY)) {

            // The date was today! Show the time only.
            time = DateUtils.formatDateTime(mContext, date, DateUtils.FORMAT_SHOW_TIME);

            if (todayToCheck) {
                time = mResources.getString(R.string.time_today, time);
            }
        } else {
            // Other dates get an abbreviated month, and the time only when showTime is set.
            int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE;
            if (showTime) {
                flags |= DateUtils.FORMAT_SHOW_TIME;
            }

            time = DateUtils.formatDateTime(mContext, date, flags);
        }
        return time;
    }

    /**
     * Formats an integer number of seconds as a string for display as
     * the currently playing position of a voicemail. Returns a string
     * of the form hh:mm:ss if the number of seconds requested is 3600
     * or greater and a string of the form mm:ss if the number of
     * seconds is less than 3600. Seconds are not rounded.
     */
    public String formatSecondsAsProgress(int seconds) {
        // Example: 3725 seconds gives h=1, m=2, s=5 and uses the h:m:s format; 59 seconds gives
        // m=0, s=59 and uses the m:s format.
        int h = seconds / 3600;
        int m = seconds % 3600 / 60;
        int s = seconds % 3600 % 60;
        String result;
        if (h > 0) {
            result = mResources.getString(R.string.LOCALE_PROGRESS_HMS, h, m, s);
        } else {
            result = mResources.getString(R.string.LOCALE_PROGRESS_MS, m, s);
        }
        sLog.d("Return progress: ", result);
        return result;
    }

    /**
     * Converts HH:MM:SS formatted string to its equivalent in milliseconds
     *
     * @param time_str The time string to convert
     */
    public static int convertHHMMSSToMillis(String time_str) {
        // Accepts "h:m:s", "m:s" or "s", e.g. "1:02:03" -> 3723 s -> 3,723,000 ms. More than three
        // parts returns 0, and a non-numeric or empty part throws NumberFormatException. Totals
        // above Integer.MAX_VALUE ms, about 596 hours, do not fit in the int result.
        String[] time_arr = time_str.split(":");

        int result = 0;
        if (time_arr.length == 3) {
            result += Integer.parseInt(time_arr[0]) * 60 * 60;
            result += Integer.parseInt(time_arr[1]) * 60;
            result += Integer.parseInt(time_arr[2]);
        } else if (time_arr.length == 2) {
            result += Integer.parseInt(time_arr[0]) * 60;
            result += Integer.parseInt(time_arr[1]);
        } else if (time_arr.length == 1) {
            result = Integer.parseInt(time_arr[0]);
        }

        return result*1000;
    }

    /**
     * Sets the text of the TextView to a human-readable time: "just now" if the time is within
     * the last minute, the time of day if it is today, otherwise the date.
     *
     * @param context The context to use to format the date and time.
     * @param date The time in milliseconds to be formatted.
     * @param textView The TextView to set the formatted text on.
     * @return The length of time in milliseconds until the displayed text should change, or -1
     * if it does not need refreshing.
     */
    public static long formatChatTimeAndSetText(Context context, long date, TextView textView) {
        // Conversation listing view
        long currentTime = currentTimeMillis();
        String chatTime;
        long timeRemaining = -1;
        boolean isWithinMinute = currentTime - date < BrandingUtils.IM_JUST_NOW_LIMIT;
        if (isWithinMinute) {
            chatTime = context.getString(R.string.im_just_now);
            // Time until the text should change from "just now", e.g. a message 20 s old gives
            // 40,000 ms.
            timeRemaining = BrandingUtils.IM_JUST_NOW_LIMIT - (currentTime - date);
        } else {
            if (DateUtils.isToday(date)) {
                Calendar nextMidnight = Calendar.getInstance();
                nextMidnight.setTimeInMillis(currentTime);
                nextMidnight.add(Calendar.DAY_OF_MONTH, 1);
                nextMidnight.set(Calendar.HOUR_OF_DAY, 0);
                nextMidnight.set(Calendar.MINUTE, 0);
                nextMidnight.set(Calendar.SECOND, 0);
                nextMidnight.set(Calendar.MILLISECOND, 0);
                timeRemaining = nextMidnight.getTimeInMillis() - currentTime;
            }
            // Dates that are not today keep timeRemaining at -1, so the caller does not schedule a
            // refresh.
            int flags = DateUtils.isToday(date) ? FMT_TIME_ONLY : FMT_DATE_ONLY;
            chatTime = DateUtils.formatDateTime(context, date, flags);
        }

        textView.setText(chatTime);
        return timeRemaining;
    }

    /**
     * Formats the timestamp of an SMS or MMS message.
     * <p>
     * If the message was sent this calendar day, only the time is shown, e.g. 4:37pm.
     * Otherwise the abbreviated date followed by the time is shown.
     *
     * @param context the context
     * @param timeMillis the time, in millis, into the epoch
     * @return the formatted time
     */
    public static String formatSmsMmsTimestamp(Context context, long timeMillis) {
        int flags = DateUtils.isToday(timeMillis) ? FMT_TIME_ONLY : FMT_DATE_THEN_TIME;
        return DateUtils.formatDateTime(context, timeMillis, flags);
    }

    /**
     * Returns a formatted string of date and time for im export
     *
     * @param time the time to be formatted
     * @return the formatted time.
     */
    public String formatImExportDate(long time) {
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        return dateFormat.format(new Date(time));
    }

    /**
     * Schedules an alarm.
     * Will set alarm at least delay time from now.
     */
    public static void scheduleAlarm(AlarmManager am, PendingIntent pi, long delay) {
        // From API 23 setExactAndAllowWhileIdle is used so the alarm still fires in Doze. Elapsed
        // realtime makes the delay independent of wall-clock changes, and the WAKEUP type wakes
        // the device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + delay, pi);
        } else {
            am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pi);
        }
    }

    /**
     * Formats just the date part of the given dateTime, and gives Today and Tomorrow a special case
     *
     * @return a string that will be formatted like:
     * "Today"
     * "Tomorrow"
     * "May 10"
     */
    public static String formatDateOnly(Context context, TimeZone tz, long dateTime) {
        boolean formatDate = false;
        String dateString;
        if (isToday(dateTime, tz)) {
            dateString = context.getString(R.string.today);
        } else if (isTomorrow(dateTime, tz)) {
            dateString = context.getString(R.string.tomorrow);
        } else {
            dateString = formatDateTime(context, tz, dateTime, formatDate, DateUtils.FORMAT_SHOW_DATE);
        }
        return dateString;
    }

    /**
     * @return a string that will be formatted like {@code May 10, 2024, 11:59 PM ET}
     */
    public static String formatDateTime(Context context, TimeZone tz, long dateTime, boolean includeTimeZone) {
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME;
        return formatDateTime(context, tz, dateTime, includeTimeZone, flags);
    }

    /**
     * Formats just the time part of the given dateTime
     *
     * @return a string that will be formatted like:
     * 3:30 PM
     */
    public static String formatTimeOnly(Context context, TimeZone tz, long dateTime) {
        boolean formatDate = false;
        return formatDateTime(context, tz, dateTime, formatDate, DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * formatDateRange with equal start and end formats a single instant, and unlike formatDateTime
     * it accepts an explicit time zone ID. A new Formatter is created on each call so earlier
     * output is not carried over into the result.
     */
    private static String formatDateTime(Context context, TimeZone timeZone, long dateTime, boolean includeTimeZone, int flags) {
        Formatter formatter = new Formatter(new StringBuilder(50), Locale.getDefault());
        String dateString = DateUtils.formatDateRange(context, formatter, dateTime, dateTime, flags, timeZone.getID()).toString();

        if (includeTimeZone) {
            // The abbreviation depends on whether daylight saving applies at that instant, e.g.
            // EST in winter and EDT in summer for New York.
            String shortTimeZoneName = getShortTimeZoneDisplayNameAtTime(timeZone, dateTime);
            dateString = dateString + " " + shortTimeZoneName;
        }
        return dateString;
    }

    private static String getShortTimeZoneDisplayNameAtTime(@NonNull TimeZone timeZone, long timeInMillis) {
        boolean timeZoneInDaylightSaving = timeZone.inDaylightTime(new Date(timeInMillis));
        return timeZone.getDisplayName(timeZoneInDaylightSaving, TimeZone.SHORT);
    }

    /**
     * Moves the calendar to the given time zone while keeping its date and time-of-day fields
     * unchanged.
     *
     * @param cal the Calendar to update
     * @param tz  the TimeZone to move to
     */
    public static void rollCalendarTimeZone(Calendar cal, TimeZone tz) {
        // The fields must be read before setTimeZone, which keeps the instant and would change the
        // field values. Setting them back keeps the wall-clock time, e.g. 09:00 London becomes
        // 09:00 New York, a different instant.
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int millis = cal.get(Calendar.MILLISECOND);
        cal.setTimeZone(tz);

        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, millis);
    }

    /**
     * Returns whether given time is before today, given a specific time zone
     */
    public static boolean isBeforeToday(long time, TimeZone tz) {
        Calendar cal = Calendar.getInstance(tz);
        cal.setTimeInMillis(time);
        // Start of the current day in tz; any time strictly earlier is before today.
        Calendar today = Calendar.getInstance(tz);
        today.setTimeInMillis(currentTimeMillis());
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        return cal.before(today);
    }

    /**
     * Returns whether the given time is today, given a particular time zone
     */
    public static boolean isToday(long time, TimeZone tz) {
        // Compares the year, month and day of time and of now, both read in tz.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(tz);
        cal.setTimeInMillis(time);
        int cYear = cal.get(Calendar.YEAR);
        int cMonth = cal.get(Calendar.MONTH);
        int cDate = cal.get(Calendar.DATE);

        cal.setTimeInMillis(currentTimeMillis());
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int date = cal.get(Calendar.DATE);

        return (cYear == year) && (cMonth == month) && (cDate == date);
    }

    /**
     * Returns whether the given time is within the upcoming day, given a particular time zone
     */
    private static boolean isTomorrow(long time, TimeZone tz) {
        // Shifts the time back 24 hours and checks whether that falls today in tz, e.g. noon
        // tomorrow becomes noon today.
        return isToday(time - MILLIS_PER_DAY, tz);
    }

    private Calendar getMidnight() {
        // Start of the current day in the device's default time zone.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight;
    }

    /**
     * Every "now" in this class goes through this method.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    private static final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;

    private static final int FMT_DATE_ONLY = DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE;
    private static final int FMT_TIME_ONLY = DateUtils.FORMAT_SHOW_TIME;
    private static final int FMT_DATE_THEN_TIME = FMT_DATE_ONLY | FMT_TIME_ONLY;
}
