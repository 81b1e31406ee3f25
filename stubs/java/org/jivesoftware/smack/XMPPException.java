// Stand-in for the Smack 3 fork's XMPPException: carries a message, a stanza error or a stream error, and a cause.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.packet.XMPPError;

/**
 * Keeps a stream error or a stanza error for its getters; the two constructors given only an error
 * take its toString as the message, so a null error throws NullPointerException.
 */
public class XMPPException extends Exception {
    private StreamError mStreamError;
    private XMPPError mError;

    public XMPPException() {
    }

    public XMPPException(String message) {
        super(message);
    }

    public XMPPException(Throwable cause) {
        super(cause);
    }

    public XMPPException(String message, Throwable cause) {
        super(message, cause);
    }

    public XMPPException(StreamError streamError) {
        super(streamError.toString());
        mStreamError = streamError;
    }

    public XMPPException(XMPPError error) {
        super(error.toString());
        mError = error;
    }

    public XMPPException(String message, XMPPError error) {
        super(message);
        mError = error;
    }

    public StreamError getStreamError() {
        return mStreamError;
    }

    public XMPPError getXMPPError() {
        return mError;
    }
}
