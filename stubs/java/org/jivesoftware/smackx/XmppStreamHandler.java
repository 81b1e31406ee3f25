// Stand-in for the Smack 3 fork's XmppStreamHandler, the client side of stream management (XEP-0198). The
// stand-in connection negotiates no stream management, so it is never enabled and no stream can be resumed:
// packets are then reported neither acknowledged nor dropped, as the app expects when it is off.
package org.jivesoftware.smackx;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;

public class XmppStreamHandler {
    public interface PacketAckListener {
        void onPacketAcked(Packet packet);

        void onPacketDropped(Packet packet);
    }

    private final XMPPConnection mConnection;
    private final PacketAckListener mAckListener;
    private int mMaxOutgoingQueueSize = Integer.MAX_VALUE;
    private boolean mOutgoingSmEnabled;

    public XmppStreamHandler(XMPPConnection connection, PacketAckListener ackListener) {
        mConnection = connection;
        mAckListener = ackListener;
    }

    /** Registers the parsers of the stream management elements; the stand-in parses no incoming XML. */
    public static void addExtensionProviders() {
    }

    public void setMaxOutgoingQueueSize(int size) {
        mMaxOutgoingQueueSize = size;
    }

    /** Called after the first login; stream management stays off as the server was never asked for it. */
    public void notifyInitialLogin() {
        mOutgoingSmEnabled = false;
    }

    public boolean isOutgoingSmEnabled() {
        return mOutgoingSmEnabled;
    }

    public boolean isResumePossible() {
        return mOutgoingSmEnabled;
    }

    /** Closes the connection without waiting for acknowledgements. */
    public void quickShutdown() {
        mOutgoingSmEnabled = false;
        mConnection.disconnect();
    }
}
