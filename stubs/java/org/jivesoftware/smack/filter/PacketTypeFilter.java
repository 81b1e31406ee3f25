// Stand-in for the Smack 3 fork's PacketTypeFilter: accepts the packets of a given class.
package org.jivesoftware.smack.filter;

import org.jivesoftware.smack.packet.Packet;

public class PacketTypeFilter implements PacketFilter {
    private final Class<? extends Packet> mType;

    public PacketTypeFilter(Class<? extends Packet> type) {
        mType = type;
    }

    @Override
    public boolean accept(Packet packet) {
        return mType.isInstance(packet);
    }
}
