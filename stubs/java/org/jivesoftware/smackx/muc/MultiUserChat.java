// Stand-in for the Smack 3 fork's MultiUserChat: one multi-user chat room (XEP-0045). It sends the room's
// presences, messages and admin/owner queries, waits for the server's replies, and hands the room's incoming
// messages, subject changes and occupant presences to its listeners.
package org.jivesoftware.smackx.muc;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.Replies;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MultiUserChat {
    static final String NS_MUC = "http://jabber.org/protocol/muc";
    static final String NS_USER = NS_MUC + "#user";
    static final String NS_ADMIN = NS_MUC + "#admin";
    static final String NS_OWNER = NS_MUC + "#owner";

    private static final Map<Connection, InvitationDispatcher> INVITATIONS =
        new WeakHashMap<Connection, InvitationDispatcher>();

    private final Connection mConnection;
    private final String mRoom;
    private String mNickname;
    private String mSubject;
    private volatile boolean mJoined;
    private final Set<String> mOccupants = new HashSet<String>();

    private final List<SubjectUpdatedListener> mSubjectListeners = new CopyOnWriteArrayList<SubjectUpdatedListener>();
    private final List<InvitationRejectionListener> mRejectionListeners =
        new CopyOnWriteArrayList<InvitationRejectionListener>();
    private final List<PacketListener> mMessageListeners = new CopyOnWriteArrayList<PacketListener>();
    private final List<ParticipantStatusListener> mParticipantListeners =
        new CopyOnWriteArrayList<ParticipantStatusListener>();
    private final List<UserStatusListener> mUserListeners = new CopyOnWriteArrayList<UserStatusListener>();

    private final PacketListener mRoomListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            if (packet instanceof Message) {
                processRoomMessage((Message) packet);
            } else if (packet instanceof Presence) {
                processRoomPresence((Presence) packet);
            }
        }
    };

    public MultiUserChat(Connection connection, String room) {
        mConnection = connection;
        mRoom = room.toLowerCase();
        connection.addPacketListener(mRoomListener, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                return packet.getFrom() != null && mRoom.equalsIgnoreCase(StringUtils.parseBareAddress(packet.getFrom()));
            }
        });
    }

    public String getRoom() {
        return mRoom;
    }

    public String getSubject() {
        return mSubject;
    }

    public boolean isJoined() {
        return mJoined;
    }

    // ---- joining and leaving

    /** Joins with the nickname, asking for the history, and waits up to timeout ms for the room's presence. */
    public synchronized void join(String nickname, String password, DiscussionHistory history, long timeout)
        throws XMPPException {
        if (mJoined) {
            leave();
        }
        final String historyXml = (history != null) ? history.toXML() : "";
        final String passwordXml = (password != null)
            ? "<password>" + StringUtils.escapeForXML(password) + "</password>" : "";
        Presence presence = new Presence(Presence.Type.available);
        presence.setTo(mRoom + "/" + nickname);
        presence.addExtension(new RawExtension("x", NS_MUC, passwordXml + historyXml));
        // The timeout argument goes unused in this stub, whereas Smack's join waits at most
        // timeout ms for the room's presence from room/nickname and throws when none comes.
        Replies.sendAndWait(mConnection, presence);
        mNickname = nickname;
        mJoined = true;
    }

    /** Creates the room by joining it with the nickname; the room waits for its configuration form. */
    public synchronized void create(String nickname) throws XMPPException {
        if (mJoined) {
            throw new IllegalStateException("Creation failed - User already joined the room.");
        }
        // Unlike Smack's create, the reply is not checked for the 201 status that marks a newly
        // made room, so joining a room that already exists also counts as success here.
        join(nickname, null, null, 0);
    }

    public synchronized void sendConfigurationForm(Form form) throws XMPPException {
        sendOwnerIq(form.toXML());
    }

    public synchronized void leave() {
        if (!mJoined) {
            return;
        }
        Presence presence = new Presence(Presence.Type.unavailable);
        presence.setTo(mRoom + "/" + mNickname);
        if (mConnection.isConnected()) {
            mConnection.sendPacket(presence);
        }
        mOccupants.clear();
        mJoined = false;
    }

    public synchronized void destroy(String reason, String alternateJid) throws XMPPException {
        StringBuilder destroy = new StringBuilder("<destroy");
        if (alternateJid != null) {
            destroy.append(" jid=\"").append(StringUtils.escapeForXML(alternateJid)).append("\"");
        }
        destroy.append(">");
        if (reason != null) {
            destroy.append("<reason>").append(StringUtils.escapeForXML(reason)).append("</reason>");
        }
        destroy.append("</destroy>");
        sendOwnerIq(destroy.toString());
        mOccupants.clear();
        mJoined = false;
    }

    // ---- messages, invitations and the subject

    public Message createMessage() {
        return new Message(mRoom, Message.Type.groupchat);
    }

    public void sendMessage(Message message) throws XMPPException {
        if (!mConnection.isConnected()) {
            throw new XMPPException("Not connected to server.");
        }
        message.setTo(mRoom);
        message.setType(Message.Type.groupchat);
        mConnection.sendPacket(message);
    }

    /** Mediated invitation: the room passes it on to the user. */
    public void invite(String user, String reason) {
        Message message = new Message(mRoom);
        message.addExtension(new RawExtension("x", NS_USER, "<invite to=\"" + StringUtils.escapeForXML(user) + "\">"
            + "<reason>" + StringUtils.escapeForXML(reason != null ? reason : "") + "</reason></invite>"));
        mConnection.sendPacket(message);
    }

    /** Direct invitation (XEP-0249), sent to the user. */
    public void inviteDirectly(String user) {
        Message message = new Message(user);
        message.addExtension(new GroupChatInvitation(mRoom));
        mConnection.sendPacket(message);
    }

    public void changeSubject(String subject) throws XMPPException {
        Message message = createMessage();
        message.setSubject(subject);
        // The message is sent without waiting for the room to echo the subject back, whereas
        // Smack's changeSubject waits for that echo and throws on an error or no reply.
        sendMessage(message);
    }

    // ---- affiliations

    public void grantOwnership(String jid) throws XMPPException {
        changeAffiliation(jid, "owner", null, NS_OWNER);
    }

    public void revokeOwnership(String jid) throws XMPPException {
        changeAffiliation(jid, "admin", null, NS_OWNER);
    }

    public void revokeMembership(String jid) throws XMPPException {
        changeAffiliation(jid, "none", null, NS_ADMIN);
    }

    public void banUser(String jid, String reason) throws XMPPException {
        changeAffiliation(jid, "outcast", reason, NS_ADMIN);
    }

    /** The room's owners, as the server lists them; empty when the reply holds no list. */
    public Collection<Affiliate> getOwners() throws XMPPException {
        IQ request = new QueryIq(NS_OWNER, "<item affiliation=\"owner\"/>");
        request.setType(IQ.Type.GET);
        request.setTo(mRoom);
        Packet reply = Replies.sendAndWait(mConnection, request);
        List<Affiliate> owners = new ArrayList<Affiliate>();
        PacketExtension items = reply.getExtension("query", NS_OWNER);
        if (items instanceof DefaultPacketExtension) {
            for (String name : ((DefaultPacketExtension) items).getNames()) {
                owners.add(new Affiliate(((DefaultPacketExtension) items).getValue(name), "owner"));
            }
        }
        return owners;
    }

    private void changeAffiliation(String jid, String affiliation, String reason, String namespace)
        throws XMPPException {
        String item = "<item jid=\"" + StringUtils.escapeForXML(jid) + "\" affiliation=\"" + affiliation + "\">"
            + (reason != null ? "<reason>" + StringUtils.escapeForXML(reason) + "</reason>" : "") + "</item>";
        IQ request = new QueryIq(namespace, item);
        request.setType(IQ.Type.SET);
        request.setTo(mRoom);
        Replies.sendAndWait(mConnection, request);
    }

    private void sendOwnerIq(String child) throws XMPPException {
        IQ request = new QueryIq(NS_OWNER, child);
        request.setType(IQ.Type.SET);
        request.setTo(mRoom);
        Replies.sendAndWait(mConnection, request);
    }

    // ---- discovery

    /** The room's info; XMPPException when it does not exist or cannot be asked. */
    public static RoomInfo getRoomInfo(Connection connection, String room) throws XMPPException {
        // The disco#info reply serves here only to raise XMPPException and the RoomInfo gets none
        // of it, whereas Smack builds the RoomInfo from that reply.
        discoInfo(connection, room);
        return new RoomInfo(room, null);
    }

    /** The services of the server that host rooms. */
    public static Collection<String> getServiceNames(Connection connection) throws XMPPException {
        List<String> services = new ArrayList<String>();
        // Only the conference subdomain is tried here, whereas Smack's getServiceNames asks the
        // server's disco#items and keeps every item whose info lists the MUC feature.
        String candidate = "conference." + connection.getServiceName();
        if (discoInfo(connection, candidate).containsFeature(NS_MUC)) {
            services.add(candidate);
        }
        return services;
    }

    private static DiscoverInfo discoInfo(Connection connection, String entity) throws XMPPException {
        ServiceDiscoveryManager sdm = ServiceDiscoveryManager.getInstanceFor(connection);
        if (sdm == null) {
            sdm = new ServiceDiscoveryManager(connection);
        }
        return sdm.discoverInfo(entity);
    }

    // ---- listeners

    public static void addInvitationListener(Connection connection, InvitationListener listener) {
        synchronized (INVITATIONS) {
            InvitationDispatcher dispatcher = INVITATIONS.get(connection);
            if (dispatcher == null) {
                dispatcher = new InvitationDispatcher(connection);
                INVITATIONS.put(connection, dispatcher);
            }
            dispatcher.mListeners.add(listener);
        }
    }

    public static void removeInvitationListener(Connection connection, InvitationListener listener) {
        synchronized (INVITATIONS) {
            InvitationDispatcher dispatcher = INVITATIONS.get(connection);
            if (dispatcher != null) {
                dispatcher.mListeners.remove(listener);
            }
        }
    }

    public void addSubjectUpdatedListener(SubjectUpdatedListener listener) {
        mSubjectListeners.add(listener);
    }

    public void removeSubjectUpdatedListener(SubjectUpdatedListener listener) {
        mSubjectListeners.remove(listener);
    }

    public void addInvitationRejectionListener(InvitationRejectionListener listener) {
        mRejectionListeners.add(listener);
    }

    public void removeInvitationRejectionListener(InvitationRejectionListener listener) {
        mRejectionListeners.remove(listener);
    }

    public void addMessageListener(PacketListener listener) {
        mMessageListeners.add(listener);
    }

    public void removeMessageListener(PacketListener listener) {
        mMessageListeners.remove(listener);
    }

    public void addParticipantStatusListener(ParticipantStatusListener listener) {
        mParticipantListeners.add(listener);
    }

    public void removeParticipantStatusListener(ParticipantStatusListener listener) {
        mParticipantListeners.remove(listener);
    }

    /**
     * This stub stores these listeners but never calls them, whereas Smack tells them when the
     * user is kicked, banned or has a role or affiliation changed.
     */
    public void addUserStatusListener(UserStatusListener listener) {
        mUserListeners.add(listener);
    }

    public void removeUserStatusListener(UserStatusListener listener) {
        mUserListeners.remove(listener);
    }

    // ---- incoming room traffic

    private void processRoomMessage(Message message) {
        if (message.getType() == Message.Type.groupchat && message.getSubject() != null) {
            mSubject = message.getSubject();
            for (SubjectUpdatedListener listener : mSubjectListeners) {
                listener.subjectUpdated(mSubject, message.getFrom());
            }
        }
        PacketExtension user = message.getExtension("x", NS_USER);
        if (user instanceof DefaultPacketExtension && ((DefaultPacketExtension) user).getValue("decline") != null) {
            DefaultPacketExtension decline = (DefaultPacketExtension) user;
            for (InvitationRejectionListener listener : mRejectionListeners) {
                listener.invitationDeclined(decline.getValue("decline"), decline.getValue("reason"));
            }
            return;
        }
        if (message.getType() == Message.Type.groupchat) {
            for (PacketListener listener : mMessageListeners) {
                listener.processPacket(message);
            }
        }
    }

    private void processRoomPresence(Presence presence) {
        String from = presence.getFrom();
        boolean self = mNickname != null && from.equals(mRoom + "/" + mNickname);
        if (presence.getType() == Presence.Type.available) {
            // This stub reads no status codes, role or affiliation from the presence, so it only
            // ever fires joined and left; Smack also reports kicks, bans, nickname changes and
            // role and affiliation changes to ParticipantStatusListeners.
            if (!self && mOccupants.add(from)) {
                for (ParticipantStatusListener listener : mParticipantListeners) {
                    listener.joined(from);
                }
            }
        } else if (presence.getType() == Presence.Type.unavailable) {
            if (self) {
                mJoined = false;
                mOccupants.clear();
            } else if (mOccupants.remove(from)) {
                for (ParticipantStatusListener listener : mParticipantListeners) {
                    listener.left(from);
                }
            }
        }
    }

    /** Passes a connection's room invitations to the InvitationListeners. */
    private static class InvitationDispatcher implements PacketListener {
        final List<InvitationListener> mListeners = new CopyOnWriteArrayList<InvitationListener>();
        private final Connection mConnection;

        InvitationDispatcher(Connection connection) {
            mConnection = connection;
            connection.addPacketListener(this, new PacketFilter() {
                @Override
                public boolean accept(Packet packet) {
                    // Only direct GroupChatInvitation elements reach InvitationListeners in this
                    // stub, with null reason and password, whereas Smack's listeners get muc#user
                    // invitations with their inviter, reason and password.
                    return packet instanceof Message && packet.getExtension("x", GroupChatInvitation.NAMESPACE) != null;
                }
            });
        }

        @Override
        public void processPacket(Packet packet) {
            PacketExtension ext = packet.getExtension("x", GroupChatInvitation.NAMESPACE);
            if (!(ext instanceof GroupChatInvitation)) {
                return;
            }
            String room = ((GroupChatInvitation) ext).getRoomAddress();
            for (InvitationListener listener : mListeners) {
                listener.invitationReceived(mConnection, room, packet.getFrom(), null, null, (Message) packet);
            }
        }
    }

    /** An IQ with a query element of the namespace around the given child XML. */
    private static class QueryIq extends IQ {
        private final String mNamespace;
        private final String mChild;

        QueryIq(String namespace, String child) {
            mNamespace = namespace;
            mChild = child;
        }

        @Override
        public String getChildElementXML() {
            return "<query xmlns=\"" + mNamespace + "\">" + mChild + "</query>";
        }
    }

    /** An extension element around the given child XML. */
    private static class RawExtension implements PacketExtension {
        private final String mElement;
        private final String mNamespace;
        private final String mChild;

        RawExtension(String element, String namespace, String child) {
            mElement = element;
            mNamespace = namespace;
            mChild = child;
        }

        @Override
        public String getElementName() {
            return mElement;
        }

        @Override
        public String getNamespace() {
            return mNamespace;
        }

        @Override
        public String toXML() {
            return "<" + mElement + " xmlns=\"" + mNamespace + "\">" + mChild + "</" + mElement + ">";
        }
    }
}
