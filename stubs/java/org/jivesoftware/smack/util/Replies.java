// Part of the stand-in for the Smack 3 fork: sends a packet and waits for the reply with the same id.
package org.jivesoftware.smack.util;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.XMPPError;

public final class Replies {
    private Replies() {
    }

    /** The reply to the packet; XMPPException for an error reply, no connection or no reply in time (408). */
    public static Packet sendAndWait(Connection connection, Packet packet) throws XMPPException {
        if (connection == null || !connection.isConnected()) {
            throw new XMPPException("Not connected to server.", new XMPPError(503, "Not connected to server."));
        }
        PacketCollector collector = connection.createPacketCollector(new PacketIDFilter(packet.getPacketID()));
        try {
            connection.sendPacket(packet);
            Packet reply = collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
            if (reply == null) {
                throw new XMPPException("No response from the server.", new XMPPError(408, "No response from the server."));
            }
            if (reply.getError() != null || (reply instanceof IQ && ((IQ) reply).getType() == IQ.Type.ERROR)) {
                throw new XMPPException(reply.getError() != null ? reply.getError() : new XMPPError(500));
            }
            return reply;
        } finally {
            collector.cancel();
        }
    }
}
