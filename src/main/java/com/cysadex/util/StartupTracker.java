package com.cysadex.util;

import android.app.Activity;
import android.content.Context;

import com.cysadex.analytics.AnalyticsAgent;
import com.cysadex.common.Constants;
import com.cysadex.log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps the times at which the app process was started, so that the error report shows them and a
 * device that keeps killing the app in the background is noticed.
 */
public class StartupTracker {

  private static final Logger sLog = new Logger(StartupTracker.class);

  private static final String PREF_STARTUP_DATES = "com.cysadex.cp.Gamma.StartupDates";

  /**
   * How many startup times are kept.
   */
  private static final int MAX_STARTUPS = 20;

  /**
   * More startups than this within STABILITY_PERIOD_MS mean the app is not staying alive.
   */
  private static final int MAX_STABLE_STARTUPS = 5;
  private static final long STABILITY_PERIOD_MS = 24 * 60 * 60 * 1000L;

  private StartupTracker() {
  }

  /**
   * Records that the app has just been started.
   */
  public static void registerStartup(Activity activity) {
    List<Long> startups = getStartupDates(activity);
    startups.add(System.currentTimeMillis());
    while (startups.size() > MAX_STARTUPS) {
      startups.remove(0);
    }
    StringBuilder sb = new StringBuilder();
    for (Long startup : startups) {
      if (sb.length() > 0) {
        sb.append(",");
      }
      sb.append(startup);
    }
    Constants.putString(activity, PREF_STARTUP_DATES, sb.toString());
  }

  /**
   * Logs a warning when the app has been started more often than expected in the last day,
   * which means the system keeps stopping it in the background.
   */
  public static void checkBackgroundStability(Activity activity) {
    long since = System.currentTimeMillis() - STABILITY_PERIOD_MS;
    int recentStartups = 0;
    for (Long startup : getStartupDates(activity)) {
      if (startup > since) {
        recentStartups++;
      }
    }
    if (recentStartups > MAX_STABLE_STARTUPS) {
      sLog.w("App started ", recentStartups, " times in the last day");
      AnalyticsAgent.logEvent("Background instability", "Startups in last day", recentStartups);
    }
  }

  /**
   * Writes the recorded startup times to the log.
   */
  public static void logStartupDates(Context context) {
    for (Long startup : getStartupDates(context)) {
      sLog.i("App started at ", new Date(startup));
    }
  }

  private static List<Long> getStartupDates(Context context) {
    List<Long> startups = new ArrayList<>();
    String stored = Constants.getString(context, PREF_STARTUP_DATES, "");
    for (String startup : stored.split(",")) {
      try {
        startups.add(Long.parseLong(startup));
      } catch (NumberFormatException e) {
        // Skips the empty entry of an empty list.
      }
    }
    return startups;
  }
}
