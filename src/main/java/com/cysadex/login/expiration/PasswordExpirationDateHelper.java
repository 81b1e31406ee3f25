/*
 * Converts password change dates between Date objects and the string form held in preferences, and
 * does the day arithmetic PasswordExpirationHelper needs. parse and format share one
 * SimpleDateFormat whose zone pattern Z writes an offset without a colon, such as +hhmm. parse
 * therefore cuts the colon out at index 26, and format puts it back at the same index. The rest
 * are stateless helpers: adding whole days, comparing calendar days, testing whether a time has
 * passed and dropping the time of day.
 */
package com.cysadex.login.expiration;

import com.cysadex.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class PasswordExpirationDateHelper {
    private static final Logger sLog = new Logger(PasswordExpirationDateHelper.class);
    private final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);

    PasswordExpirationDateHelper() {
    }

    /**
     * Returns null for null, empty, short or unparsable input, and logs each case. In a
     * 29-character string of the form yyyy-MM-ddTHH:mm:ss.SSS+hh:mm the colon inside the offset
     * sits at index 26, so joining characters 0 to 25 with everything from index 27 on gives the
     * +hhmm form the pattern reads. The 27-character minimum keeps both substring calls inside the
     * string.
     */
    public Date parse(String dateString){
        if (dateString == null) {
            sLog.i("Can not parse null date");
        } else if (dateString.isEmpty()) {
            sLog.i("Can not parse empty date");
        } else if (dateString.length() < 27) {
            sLog.i("Parsing date is not properly formatted: ", dateString);
        }
        else {
            // Drop the colon in the zone offset so that the format can read it
            String adjustedString = new StringBuilder()
                    .append(dateString.substring(0, 26))
                    .append(dateString.substring(27)).toString();

            try {
                return mSimpleDateFormat.parse(adjustedString);
            } catch (ParseException e) {
                sLog.i("Parsing date is not properly formatted: ",
                        adjustedString);
            }
        }
        return null;
    }

    /**
     * The formatter writes a 28-character string ending in +hhmm in the device's default zone.
     * Inserting ':' at index 26 puts it between hh and mm, which gives the form parse accepts.
     */
    public String format(Date date) {
        // The Date only contains information about the # of milliseconds since the start
        // of the epoch. The remaining pieces need to be created for the final string.
        StringBuilder builder = new StringBuilder(
                mSimpleDateFormat.format(date));

        builder.insert(26, ':');

        String formattedDate = builder.toString();

        return formattedDate;
    }

    /**
     * Adds exactly 24 hours per day, so across a daylight-saving change the wall-clock time of the
     * result moves by an hour.
     */
    public Date addDays(Date date, int daysToAdd) {
        long dateInMilliSeconds =
                date.getTime() +
                    (TimeUnit.DAYS.toMillis(daysToAdd));
        Date finalDate =
                new Date(dateInMilliSeconds);

        return finalDate;
    }

    /**
     * Compares year, month and day as each Calendar reports them, ignoring the time of day.
     */
    public boolean areDatesTheSame(Calendar firstDate, Calendar secondDate) {
        return firstDate.get(Calendar.YEAR) == secondDate.get(Calendar.YEAR) &&
                firstDate.get(Calendar.MONTH) == secondDate.get(Calendar.MONTH) &&
                firstDate.get(Calendar.DATE) == secondDate.get(Calendar.DATE);
    }

    public boolean datePassed(Date date) {
        long today = System.currentTimeMillis();

        // A null date counts as not passed, and so does a time equal to now; only a strictly
        // earlier time returns true.
        if (date == null || today <= date.getTime()) {
            return false;
        }

        return true;
    }

    /**
     * Zeroes the time-of-day fields so that two results can be subtracted to count whole days, as
     * PasswordExpirationHelper.initialize does.
     */
    public long getDateAtMidnight(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date.getTime());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

        return calendar.getTimeInMillis();
    }
}
