// Stand-in for the Smack 3 fork's PacketIDFilter: accepts the packets with a given id.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public class PacketIDFilter implements PacketFilter {
    private final String mPacketId;

    public PacketIDFilter(String packetId) {
        if (packetId == null) {
            throw new IllegalArgumentException("Packet ID cannot be null.");
        }
        mPacketId = packetId;
    }

    @Override
    public boolean accept(Packet packet) {
        return mPacketId.equals(packet.getPacketID());
    }
}
