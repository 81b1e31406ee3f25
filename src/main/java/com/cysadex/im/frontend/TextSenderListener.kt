package com.cysadex.im.frontend

/**
 * Callbacks from the text-sending flow. The buddy listener methods pair up: inhibit once a sent
 * message's presence updates are processed, and restart only after sending an instant message to a
 * buddy fails.
 */
interface TextSenderListener {
  /**
   * Called whenever a message has been sent, to update the recipient list.
   * Also needed if we change the selected contact in some other way via options menu.
   *
   * The array of recipients should be developed from the current contact if
   * this is the one to send to, or from any recipient chosen in the
   * recent messages screen.
   */
  fun onRecipientListChanged(recipients: Array<IMRecipient>)

  /**
   * Called when a message has been sent successfully
   *
   * @param recipients the number(s) message was sent to
   */
  fun onSendSuccess(recipients: Array<String>)

  /**
   * Called when a message has been sent, and all PresenceUpdates received by
   * the CombinedPresence have been processed.
   *
   *
   * This will either result in the buddy-change listeners being de-registered,
   * or in the re-starting of a polling thread if we are continuing to send
   * instant messages.
   */
  fun inhibitBuddyChangeListeners()

  /**
   * Only used when we fail to send an instant message to one of the buddies.
   *
   *
   * Sets up all the buddyPresence objects for the listeners to detect changes.
   */
  fun restartBuddyChangeListeners()
}
