/*
 * Variant of the in-house analytics with its own URL resource, persisted file and thread name. It
 * forwards only six named events, drops every error report, and includes the DN in the
 * environment. A batch size of one makes each recorded event due for sending straight away, and
 * the store is written to disk each time a delayed check is scheduled.
 */
package com.cysadex.analytics;

import com.cysadex.cp.Gamma.R;
import com.cysadex.log.Logger;

import java.util.HashSet;
import java.util.Set;

public class InHouseAnalyticsFiltered1 extends InHouseAnalytics
{
  private static final Set<String> sFilterList = new HashSet<String>();

  static
  {
    sFilterList.add("Call ended");
    sFilterList.add("SYS Network changed");
    sFilterList.add("SYS Running");

    sFilterList.add("Call failed");
    sFilterList.add("Msg failed");
    sFilterList.add("Act failed");
  }

  /**
   * These are set in the constructor so they are in place before the inherited onAppStart reads
   * them.
   */
  public InHouseAnalyticsFiltered1()
  {
    mLogInstance = new Logger(InHouseAnalyticsFiltered1.class);
    mFilename = "persistedAnalyticsDataFiltered1";
    mResId = R.string.BRAND_IN_HOUSE_ANALYTICS_FILTERED1_URL;
    mThreadName = InHouseAnalyticsFiltered1.class.getSimpleName();

    // Write to disk after the send attempt has been scheduled
    mWriteAfterDelay = true;
  }

  @Override
  public void logEvent(String name, AnalyticsParams params, AnalyticsTrail trail)
  {
    // Names must match exactly; all others are logged and dropped before they reach throttling or
    // the store.
    if (sFilterList.contains(name))
    {
      super.logEvent(name, params, trail);
    }
    else
    {
      mLog.i("Drop filtered event: ", name);
    }
  }

  @Override
  public void onError(boolean exceptionThrown, int level, String message, String detail, Throwable thr)
  {
    // This analytics provider only sends event analytics, not error analytics
    mLog.i("Drop error analytic: ", message);
  }

  @Override
  boolean shouldIncludeDN()
  {
    return true;
  }

  @Override
  protected int getBatchSize()
  {
    // With one, the first bucket is ready to send as soon as it holds a single event.
    return 1;
  }
}
