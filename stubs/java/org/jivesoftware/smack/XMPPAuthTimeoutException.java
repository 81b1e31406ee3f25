// Stand-in for the Smack 3 fork's XMPPAuthTimeoutException: the server did not answer authentication in time.
package org.jivesoftware.smack;

public class XMPPAuthTimeoutException extends XMPPException {
    public XMPPAuthTimeoutException(String message) {
        super(message);
    }
}
