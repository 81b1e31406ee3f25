// Stand-in for the Smack 3 fork's MessageEventNotificationListener: told of XEP-0022 events about sent messages.
package org.jivesoftware.smackx;

public interface MessageEventNotificationListener {
    void deliveredNotification(String from, String packetID);

    void displayedNotification(String from, String packetID);

    void composingNotification(String from, String packetID);

    void offlineNotification(String from, String packetID);

    void cancelledNotification(String from, String packetID);
}
