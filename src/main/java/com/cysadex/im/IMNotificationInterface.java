package com.cysadex.im;

/**
 * Shows, refreshes or hides the chat and contact request notifications.
 */
public interface IMNotificationInterface {
    /**
     * @param alert true to alert the user (sound, vibration), false to refresh it silently
     */
    void showChatNotification(boolean alert);

    /**
     * @param alert true to alert the user (sound, vibration), false to refresh it silently
     */
    void showRosterNotification(boolean alert);
}
