package com.cysadex.engine;

import com.cysadex.log.Logger;

import java.util.Calendar;
import java.util.TimeZone;

public class DateParser{

  //---------------------------------------------------------------------------------------------
  // INSTANCE VARIABLES
  //---------------------------------------------------------------------------------------------

  private static final Logger sLog = new Logger(DateParser.class);

  /**
   * Every parse() call writes into this single Calendar, so calls on one parser must not overlap.
   */
  private final Calendar mCalendar;

  //---------------------------------------------------------------------------------------------
  // CONSTRUCTOR
  //---------------------------------------------------------------------------------------------

  /**
   * Construct a DateParser for the given time zone ID
   */
  DateParser(String timeZone) {
    // Ensure we have a handle to a TimeZone initialised with the specified timezone
    TimeZone zone = TimeZone.getTimeZone(timeZone);

    // Set up mCalendar
    mCalendar = Calendar.getInstance(zone);
  }

  //---------------------------------------------------------------------------------------------
  // INSTANCE METHODS
  //---------------------------------------------------------------------------------------------

  /**
   * Returns the timestamp, as a Unix time in milliseconds, of a date and time in a human-readable
   * string (year.month.day hour:minute:second) using the timezone held by the parser.
   */
  long parse(String s) {
    // Start and end index of the field currently being parsed
    int startIdx = 0;
    // Declared outside the try so that the failure log can report where parsing stopped.
    int endIdx = 0;
    try {
      endIdx = s.indexOf('.', startIdx);
      mCalendar.set(Calendar.YEAR, Integer.parseInt(s.substring(startIdx, endIdx)));
      startIdx = endIdx + 1;

      endIdx = s.indexOf('.', startIdx);
      // The string gives months from 1 but Calendar counts from 0, so "4" is stored as 3.
      mCalendar.set(Calendar.MONTH, Integer.parseInt(s.substring(startIdx, endIdx)) - 1);
      startIdx = endIdx + 1;

      endIdx = s.indexOf(' ', startIdx);
      mCalendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s.substring(startIdx, endIdx)));
      startIdx = endIdx + 1;

      endIdx = s.indexOf(':', startIdx);
      mCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(startIdx, endIdx)));
      startIdx = endIdx + 1;

      endIdx = s.indexOf(':', startIdx);
      mCalendar.set(Calendar.MINUTE, Integer.parseInt(s.substring(startIdx, endIdx)));
      startIdx = endIdx + 1;

      // The seconds run to the end of the string, so any trailing text makes parseInt fail.
      endIdx = s.length();
      mCalendar.set(Calendar.SECOND, Integer.parseInt(s.substring(startIdx, endIdx)));
      startIdx = endIdx + 1;
      // Without this, the milliseconds left over from the Calendar's creation or a previous parse
      // would leak into the result.
      mCalendar.set(Calendar.MILLISECOND, 0);
    }
    catch (Throwable ex) {
      // The failure is logged and, as in SIMessages.formatDate, 0 ms (the epoch) is returned
      // rather than a timestamp built from partly set fields.
      sLog.exception("Exception parsing date: start " + startIdx +
                                                " end " + endIdx +
                                                " <" + s + ">",
                                                ex);
      return 0;
    }
    // The Calendar is lenient by default, so out-of-range fields roll over; for example, month 13
    // becomes January of the following year.
    return mCalendar.getTime().getTime();
  }

}
