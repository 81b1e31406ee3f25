// Stand-in for the Smack 3 fork's CarbonManager: finds out whether the server supports message carbons
// (XEP-0280), turns them on or off, and finds the carbon in a message.
package org.jivesoftware.smackx.carbons;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.Replies;
import org.jivesoftware.smackx.ServiceDiscoveryManager;

import java.util.Map;
import java.util.WeakHashMap;

public class CarbonManager {
    private static final Map<Connection, CarbonManager> INSTANCES = new WeakHashMap<Connection, CarbonManager>();

    private final Connection mConnection;
    private volatile boolean mEnabled;

    private CarbonManager(Connection connection) {
        mConnection = connection;
    }

    public static synchronized CarbonManager getInstanceFor(Connection connection) {
        CarbonManager manager = INSTANCES.get(connection);
        if (manager == null) {
            manager = new CarbonManager(connection);
            INSTANCES.put(connection, manager);
        }
        return manager;
    }

    /** The received or sent carbon of the message, or null. */
    public static Carbon getCarbon(Message message) {
        PacketExtension ext = message.getExtension(Carbon.Direction.received.getElementName(), Carbon.NAMESPACE);
        if (ext == null) {
            ext = message.getExtension(Carbon.Direction.sent.getElementName(), Carbon.NAMESPACE);
        }
        return (ext instanceof Carbon) ? (Carbon) ext : null;
    }

    /** True when the server's disco#info lists carbons; false also when it cannot be asked. */
    public boolean isSupportedByServer() {
        ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(mConnection);
        if (sdm == null) {
            sdm = new ServiceDiscoveryManager(mConnection);
        }
        try {
            return sdm.discoverInfo(mConnection.getServiceName()).containsFeature(Carbon.NAMESPACE);
        } catch (XMPPException e) {
            return false;
        }
    }

    public boolean getCarbonsEnabled() {
        return mEnabled;
    }

    /** Asks the server to turn carbons on or off; the state changes when it agrees. */
    public void sendCarbonsEnabled(final boolean enable) {
        IQ request = new IQ() {
            @Override
            public String getChildElementXML() {
                return "<" + (enable ? "enable" : "disable") + " xmlns=\"" + Carbon.NAMESPACE + "\"/>";
            }
        };
        request.setType(IQ.Type.SET);
        try {
            Replies.sendAndWait(mConnection, request);
            mEnabled = enable;
        } catch (XMPPException e) {
            // The server refused or did not answer: the state stays as it was.
        }
    }

    public void enableCarbons() {
        sendCarbonsEnabled(true);
    }
}
