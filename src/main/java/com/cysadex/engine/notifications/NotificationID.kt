package com.cysadex.engine.notifications

/**
 * The list of UniC-IM app notifications. Each notification identifier corresponds to a different generic category of notification
 * For instance, the ONGOING away message notification always has ID ONGOING, whilst a missed call notification
 * always has ID MISSED_CALL.
 * The enumeration begins from 1 as 0 is not a valid ID for notifications.
 * This enumeration is used wherever there is a need to identify a notification. Namely: for use by NotificationManager and StatusBarNotification (API > 18).
 */
enum class NotificationID {
    /**
     * Keeps every real entry's ordinal at 1 or above, so it must stay first. Entries must be
     * appended, not reordered, because moving one shifts the ordinal of every entry after it.
     */
    DO_NOT_USE_ZERO, /* 0 is not a valid ID for notifications */
    ONGOING,         /* Ongoing service notification, which should always be displayed while we are logged in to Clearpath and inform the user when we are in EM offline state */
    NEW_MSG,         /* New Message notification, which is displayed until the message is read and informs the user about the number of unread messages and whether any message group is muted */
    MISSED_CALL,     /* Missed Call notification, which informs the user of the number of unanswered calls .  */
    CALL_STATE       /* Call Status notification, which is displayed during a call and informs the user of ongoing, on-hold or terminated call. */
}
