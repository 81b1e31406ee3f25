package com.cysadex.contacts;

/**
 * Told by ContactsChangeReceiver when the contacts have changed.
 */
public interface ContactsChangeListener
{
  /**
   * Called on the main thread, at most once per batch of contacts-changed broadcasts.
   */
  void onContactsUpdated();
}
