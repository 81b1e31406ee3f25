package com.cysadex.analytics;

import android.content.Context;

import com.cysadex.common.Constants;

import java.util.Calendar;

abstract class AnalyticsImplementation {
  private int mLastDailyAnalyticDay;
  private Context mContext;

  void onAppStart(Context context, AnalyticsEnvironment e) {
    mContext = context;
    // mContext stays null until this runs, and isUserEnabled() reads it, so onAppStart must come
    // before any logging check.
    mLastDailyAnalyticDay =
      Constants.getInt(context, "lastdailyanalyticsday", 0);
  }

  private boolean isUserEnabled() {
    // This defaults to enabled when the preference was never set. Every implementation reads the
    // same key.
    return Constants.getBoolean(mContext, "com.cysadex.cp.Gamma.AnalyticsEnabled", true);
  }

  protected boolean isLoggingEnabled() {
    return isImplementationEnabled() && isUserEnabled();
  }

  boolean shouldEventBeThrottled(String event) {
    // If this is a daily event, get today's date (ie what day of the year it is) in the timezone that
    // is active at the moment
    if ("SYS Running".equals(event)) {
      // Only the day of year in the current default timezone is compared.
      int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
      // If daily event has already been logged today then ignore
      if (mLastDailyAnalyticDay == currentDay) {
        return true;
      }
      else {
        mLastDailyAnalyticDay = currentDay;
        // Every instance writes this shared key, but each compares against its own copy, loaded in
        // onAppStart.
        Constants.putInt(mContext, "lastdailyanalyticsday", mLastDailyAnalyticDay);
      }
    }
    return false;
  }

  abstract boolean isImplementationEnabled();
  abstract boolean isExternallyVisible();
  abstract void logEvent(String event, final AnalyticsParams iparams, AnalyticsTrail iTrail);
  abstract void onError(boolean fCaught, int errorID, String errorClass, String errorMessage, Throwable t);

  boolean shouldIncludeDN() {
    return false;
  }
}
