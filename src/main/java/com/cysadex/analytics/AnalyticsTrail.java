/*
 * Carries a trail id that stays NO_TRAIL_ID, -1, until setTrailId is called.
 */
package com.cysadex.analytics;

public class AnalyticsTrail {
  public static final long NO_TRAIL_ID = -1;

  private long mTrailId = NO_TRAIL_ID;

  public long getTrailId() {
    return mTrailId;
  }

  public void setTrailId(long trailId) {
    mTrailId = trailId;
  }
}
