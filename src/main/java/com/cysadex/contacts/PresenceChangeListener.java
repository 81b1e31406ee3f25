package com.cysadex.contacts;

/**
 * Told by PresenceObserver when presence has been updated.
 */
public interface PresenceChangeListener
{
  /**
   * Called on the main thread, at most once per batch of presence changes.
   */
  void onPresenceUpdated();
}
