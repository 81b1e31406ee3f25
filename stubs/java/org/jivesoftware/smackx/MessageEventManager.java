// Stand-in for the Smack 3 fork's MessageEventManager: asks for message events (XEP-0022) on outgoing messages,
// and passes the events received on the connection to its notification listeners.
package org.jivesoftware.smackx;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageEventManager {
    static final String NAMESPACE = "jabber:x:event";

    private final Connection mConnection;
    private final List<MessageEventNotificationListener> mListeners =
        new CopyOnWriteArrayList<MessageEventNotificationListener>();
    private final PacketListener mPacketListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            PacketExtension ext = packet.getExtension("x", NAMESPACE);
            if (!(ext instanceof DefaultPacketExtension)) {
                return;
            }
            DefaultPacketExtension event = (DefaultPacketExtension) ext;
            String id = event.getValue("id");
            for (MessageEventNotificationListener listener : mListeners) {
                for (String name : event.getNames()) {
                    if ("delivered".equals(name)) {
                        listener.deliveredNotification(packet.getFrom(), id);
                    } else if ("displayed".equals(name)) {
                        listener.displayedNotification(packet.getFrom(), id);
                    } else if ("composing".equals(name)) {
                        listener.composingNotification(packet.getFrom(), id);
                    } else if ("offline".equals(name)) {
                        listener.offlineNotification(packet.getFrom(), id);
                    }
                }
                if (event.getNames().size() == 1 && id != null) {
                    listener.cancelledNotification(packet.getFrom(), id);
                }
            }
        }
    };

    public MessageEventManager(Connection connection) {
        mConnection = connection;
        connection.addPacketListener(mPacketListener, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return packet instanceof Message && packet.getExtension("x", NAMESPACE) != null;
            }
        });
    }

    /** Adds a jabber:x:event element asking for the chosen events about the message. */
    public static void addNotificationsRequests(Message message, boolean offline, boolean delivered,
                                                boolean displayed, boolean composing) {
        DefaultPacketExtension request = new DefaultPacketExtension("x", NAMESPACE);
        if (offline) {
            request.setValue("offline", "");
        }
        if (delivered) {
            request.setValue("delivered", "");
        }
        if (displayed) {
            request.setValue("displayed", "");
        }
        if (composing) {
            request.setValue("composing", "");
        }
        message.addExtension(request);
    }

    public void addMessageEventNotificationListener(MessageEventNotificationListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeMessageEventNotificationListener(MessageEventNotificationListener listener) {
        mListeners.remove(listener);
    }

    public void destroy() {
        mConnection.removePacketListener(mPacketListener);
    }
}
