// Stand-in for the Smack 3 fork's Connection: keeps listeners, collectors, the roster and the chats of one XMPP
// connection, hands incoming packets to them, and logs the traffic through the XmppLogger it was given.
package org.jivesoftware.smack;

import org.jivesoftware.smack.debugger.XmppLogger;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Connection {
    private static volatile XmppLogger.Logger sXmppLogger;

    protected final ConnectionConfiguration mConfig;
    private final Map<PacketListener, PacketFilter> mPacketListeners =
        new ConcurrentHashMap<PacketListener, PacketFilter>();
    private final List<PacketCollector> mCollectors = new CopyOnWriteArrayList<PacketCollector>();
    protected final List<ConnectionListener> mConnectionListeners =
        new CopyOnWriteArrayList<ConnectionListener>();
    private ChatManager mChatManager;
    private Roster mRoster;

    protected Connection(ConnectionConfiguration config) {
        mConfig = config;
    }

    /** Sets where every connection logs the XML it sends and receives. */
    public static void initXmppLogger(XmppLogger.Logger logger) {
        sXmppLogger = logger;
    }

    protected static void logTraffic(String trace) {
        XmppLogger.Logger logger = sXmppLogger;
        if (logger != null) {
            logger.log(trace);
        }
    }

    public ConnectionConfiguration getConfiguration() {
        return mConfig;
    }

    public String getServiceName() {
        return mConfig.getServiceName();
    }

    public String getHost() {
        return mConfig.getHost();
    }

    public int getPort() {
        return mConfig.getPort();
    }

    public abstract String getConnectionID();

    public abstract String getUser();

    public abstract boolean isConnected();

    public abstract boolean isAuthenticated();

    public abstract void connect() throws XMPPException;

    public abstract void login(String username, String password, String resource) throws XMPPException;

    public void login(String username, StaticPasswordFuture password, String resource) throws XMPPException {
        login(username, password.getPassword(), resource);
    }

    public abstract void disconnect();

    /** Writes the packet to the server; the connection must be open. */
    public void sendPacket(Packet packet) {
        if (!isConnected()) {
            throw new IllegalStateException("Not connected to server.");
        }
        if (packet == null) {
            throw new NullPointerException("Packet is null.");
        }
        String xml = packet.toXML();
        logTraffic("SENT: " + xml);
        writeXml(xml);
    }

    protected abstract void writeXml(String xml);

    public void addPacketListener(PacketListener listener, PacketFilter filter) {
        if (listener == null) {
            throw new NullPointerException("Packet listener is null.");
        }
        mPacketListeners.put(listener, filter != null ? filter : ACCEPT_ALL);
    }

    public void removePacketListener(PacketListener listener) {
        mPacketListeners.remove(listener);
    }

    public PacketCollector createPacketCollector(PacketFilter filter) {
        PacketCollector collector = new PacketCollector(this, filter);
        mCollectors.add(collector);
        return collector;
    }

    void removePacketCollector(PacketCollector collector) {
        mCollectors.remove(collector);
    }

    public void addConnectionListener(ConnectionListener listener) {
        if (listener != null && !mConnectionListeners.contains(listener)) {
            mConnectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        mConnectionListeners.remove(listener);
    }

    public synchronized ChatManager getChatManager() {
        if (mChatManager == null) {
            mChatManager = new ChatManager(this);
        }
        return mChatManager;
    }

    /**
     * Returns the roster at once, unlike Smack, whose getRoster after login waits up to the packet
     * reply timeout for the server's roster.
     */
    public synchronized Roster getRoster() {
        if (mRoster == null) {
            mRoster = new Roster(this);
        }
        return mRoster;
    }

    /** Hands a packet received from the server to the collectors, listeners, roster and chats. */
    protected void processPacket(Packet packet) {
        if (packet == null) {
            return;
        }
        logTraffic("RECV: " + packet.toXML());
        for (PacketCollector collector : mCollectors) {
            collector.processPacket(packet);
        }
        // The roster and chat manager are fed directly and created on the first presence or
        // message, unlike Smack, where each registers its own packet listener when created.
        if (packet instanceof Presence) {
            getRoster().processPresence((Presence) packet);
        } else if (packet instanceof Message) {
            getChatManager().processMessage((Message) packet);
        }
        // Listeners are called on the caller's thread, after the collectors, roster and chats;
        // Smack's packet reader hands them to a separate listener thread instead.
        for (Map.Entry<PacketListener, PacketFilter> entry : new ArrayList<Map.Entry<PacketListener, PacketFilter>>(mPacketListeners.entrySet())) {
            if (entry.getValue().accept(packet)) {
                entry.getKey().processPacket(packet);
            }
        }
    }

    private static final PacketFilter ACCEPT_ALL = new PacketFilter() {
        @Override
        public boolean accept(Packet packet) {
            return true;
        }
    };
}
