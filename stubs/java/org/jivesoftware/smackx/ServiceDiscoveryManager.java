// Stand-in for the Smack 3 fork's ServiceDiscoveryManager: answers disco#info requests (XEP-0030) with this
// client's features, and asks other entities for theirs.
package org.jivesoftware.smackx;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.Replies;
import org.jivesoftware.smackx.packet.DiscoverInfo;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class ServiceDiscoveryManager {
    private static final Map<Connection, ServiceDiscoveryManager> INSTANCES =
        new WeakHashMap<Connection, ServiceDiscoveryManager>();

    private final Connection mConnection;
    private final Set<String> mFeatures = new CopyOnWriteArraySet<String>();

    public ServiceDiscoveryManager(Connection connection) {
        mConnection = connection;
        synchronized (INSTANCES) {
            INSTANCES.put(connection, this);
        }
        connection.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                DiscoverInfo request = (DiscoverInfo) packet;
                DiscoverInfo response = new DiscoverInfo();
                response.setType(IQ.Type.RESULT);
                response.setTo(request.getFrom());
                response.setPacketID(request.getPacketID());
                for (String feature : mFeatures) {
                    response.addFeature(feature);
                }
                mConnection.sendPacket(response);
            }
        }, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return packet instanceof DiscoverInfo && ((DiscoverInfo) packet).getType() == IQ.Type.GET;
            }
        });
    }

    /** The manager made for the connection, or null when none was made. */
    public static ServiceDiscoveryManager getInstanceFor(Connection connection) {
        synchronized (INSTANCES) {
            return INSTANCES.get(connection);
        }
    }

    public void addFeature(String feature) {
        mFeatures.add(feature);
    }

    /** Asks the entity for its features and waits for the reply. */
    public DiscoverInfo discoverInfo(String entityId) throws XMPPException {
        DiscoverInfo request = new DiscoverInfo();
        request.setType(IQ.Type.GET);
        request.setTo(entityId);
        Packet result = Replies.sendAndWait(mConnection, request);
        if (!(result instanceof DiscoverInfo)) {
            throw new XMPPException("Unexpected reply to disco#info: " + result.toXML());
        }
        return (DiscoverInfo) result;
    }
}
