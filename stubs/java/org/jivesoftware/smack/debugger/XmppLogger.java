// Stand-in for the Smack 3 fork's XmppLogger: where a connection logs the XML traffic it sends and receives.
package org.jivesoftware.smack.debugger;

public final class XmppLogger {
    public interface Logger {
        void log(String trace);
    }

    private XmppLogger() {
    }
}
