/*
 * Pairs an event name with its optional parameters, so a batch can be handed to
 * AnalyticsAgent.logEvents, which reads both fields.
 */
package com.cysadex.analytics;

public class AnalyticsEvent {
  final String mEvent;
  final AnalyticsParams mParams;

  public static AnalyticsEvent event(String event, AnalyticsParams params) {
    return new AnalyticsEvent(event, params);
  }

  public static AnalyticsEvent event(String event, Object... paramsList) {
    // No extra arguments gives null params, not an empty map.
    AnalyticsParams params = paramsList.length > 0 ? new AnalyticsParams(paramsList) : null;
    return new AnalyticsEvent(event, params);
  }

  private AnalyticsEvent(String event, AnalyticsParams params) {
    mEvent = event;
    mParams = params;
  }
}
