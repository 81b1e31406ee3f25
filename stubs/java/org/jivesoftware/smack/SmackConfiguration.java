// Stand-in for the Smack 3 fork's SmackConfiguration: library-wide timeouts.
package org.jivesoftware.smack;

public final class SmackConfiguration {
    private static int sPacketReplyTimeout = 5000;
    private static int sKeepAliveInterval = 30000;

    private SmackConfiguration() {
    }

    public static int getPacketReplyTimeout() {
        return sPacketReplyTimeout;
    }

    public static void setPacketReplyTimeout(int timeout) {
        if (timeout <= 0) {
            throw new IllegalArgumentException();
        }
        sPacketReplyTimeout = timeout;
    }

    public static int getKeepAliveInterval() {
        return sKeepAliveInterval;
    }

    /** A value of 0 or less turns the library's own keepalive off. */
    public static void setKeepAliveInterval(int interval) {
        sKeepAliveInterval = interval;
    }
}
