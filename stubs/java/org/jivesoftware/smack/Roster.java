// Stand-in for the Smack 3 fork's Roster: the contact list of a connection and the presences of its contacts.
// Changes are sent to the server as roster IQs and subscription presences; listeners hear of every change.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Roster {
    public enum SubscriptionMode {
        accept_all, reject_all, manual
    }

    private static SubscriptionMode sDefaultSubscriptionMode = SubscriptionMode.accept_all;

    private final Connection mConnection;
    private final Map<String, RosterEntry> mEntries = new LinkedHashMap<String, RosterEntry>();
    private final Map<String, Map<String, Presence>> mPresences = new LinkedHashMap<String, Map<String, Presence>>();
    private final List<RosterListener> mListeners = new CopyOnWriteArrayList<RosterListener>();
    private SubscriptionMode mSubscriptionMode = sDefaultSubscriptionMode;

    Roster(Connection connection) {
        mConnection = connection;
    }

    public static SubscriptionMode getDefaultSubscriptionMode() {
        return sDefaultSubscriptionMode;
    }

    public static void setDefaultSubscriptionMode(SubscriptionMode mode) {
        sDefaultSubscriptionMode = mode;
    }

    public SubscriptionMode getSubscriptionMode() {
        return mSubscriptionMode;
    }

    public void setSubscriptionMode(SubscriptionMode mode) {
        mSubscriptionMode = mode;
    }

    public void addRosterListener(RosterListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeRosterListener(RosterListener listener) {
        mListeners.remove(listener);
    }

    private static String key(String user) {
        return user == null ? null : StringUtils.parseBareAddress(user).toLowerCase();
    }

    public synchronized int getEntryCount() {
        return mEntries.size();
    }

    public synchronized Collection<RosterEntry> getEntries() {
        return Collections.unmodifiableList(new ArrayList<RosterEntry>(mEntries.values()));
    }

    public synchronized RosterEntry getEntry(String user) {
        return user == null ? null : mEntries.get(key(user));
    }

    public synchronized boolean contains(String user) {
        return getEntry(user) != null;
    }

    public void createEntry(String user, String name, String[] groups) throws XMPPException {
        createEntry(user, name, groups, null, true);
    }

    /** Adds or updates a contact in the given groups plus group, asking for its presence when requestSubscription. */
    public void createEntry(String user, String name, String[] groups, String group, boolean requestSubscription)
        throws XMPPException {
        if (!mConnection.isAuthenticated()) {
            throw new XMPPException("Not logged in to server.");
        }
        RosterEntry entry;
        boolean added;
        synchronized (this) {
            entry = mEntries.get(key(user));
            added = (entry == null);
            if (added) {
                // This stub adds a new entry to the local map at once and sends the roster set
                // without waiting for a reply. Smack 3 instead waits for the server's answer,
                // throws on an error or no reply, and adds the entry only when the server pushes
                // it back.
                entry = new RosterEntry(this, user, name, RosterPacket.ItemType.none, requestSubscription);
                mEntries.put(key(user), entry);
            }
            if (groups != null) {
                for (String g : groups) {
                    if (!entry.getGroupNames().contains(g)) {
                        entry.getGroupNames().add(g);
                    }
                }
            }
            if (group != null && !entry.getGroupNames().contains(group)) {
                entry.getGroupNames().add(group);
            }
        }
        sendRosterSet(entry.toItem());
        if (requestSubscription) {
            Presence subscribe = new Presence(Presence.Type.subscribe);
            subscribe.setTo(user);
            mConnection.sendPacket(subscribe);
        }
        List<String> users = Collections.singletonList(user);
        for (RosterListener listener : mListeners) {
            if (added) {
                listener.entriesAdded(users);
            } else {
                listener.entriesUpdated(users);
            }
        }
    }

    public void removeEntry(RosterEntry entry) throws XMPPException {
        if (!mConnection.isAuthenticated()) {
            throw new XMPPException("Not logged in to server.");
        }
        synchronized (this) {
            if (mEntries.remove(key(entry.getUser())) == null) {
                return;
            }
            // The entry is dropped locally before the remove is sent, and no reply is awaited.
            // Smack 3 waits for the server's answer to the remove, throws on an error or no reply,
            // and drops the entry only on the roster push.
            mPresences.remove(key(entry.getUser()));
        }
        RosterPacket.Item item = new RosterPacket.Item(entry.getUser(), entry.getName());
        item.setItemType(RosterPacket.ItemType.remove);
        sendRosterSet(item);
        List<String> users = Collections.singletonList(entry.getUser());
        for (RosterListener listener : mListeners) {
            listener.entriesDeleted(users);
        }
    }

    void entryUpdated(RosterEntry entry) {
        if (mConnection.isConnected()) {
            sendRosterSet(entry.toItem());
        }
        List<String> users = Collections.singletonList(entry.getUser());
        for (RosterListener listener : mListeners) {
            listener.entriesUpdated(users);
        }
    }

    private void sendRosterSet(RosterPacket.Item item) {
        RosterPacket packet = new RosterPacket();
        packet.setType(IQ.Type.SET);
        packet.addRosterItem(item);
        mConnection.sendPacket(packet);
    }

    /** The most available presence of the user, or an unavailable presence from them when none is known. */
    public synchronized Presence getPresence(String user) {
        Map<String, Presence> byResource = mPresences.get(key(user));
        Presence best = null;
        if (byResource != null) {
            for (Presence p : byResource.values()) {
                // Among available presences only priority decides here, and the first one seen
                // wins a tie. Smack 3 also breaks equal priorities by presence mode.
                if (best == null || (p.isAvailable() && (!best.isAvailable() || p.getPriority() > best.getPriority()))) {
                    best = p;
                }
            }
        }
        if (best == null) {
            best = new Presence(Presence.Type.unavailable);
            best.setFrom(user);
        }
        return best;
    }

    /** Every presence known for the user, one per resource; an unavailable presence when none is known. */
    public synchronized Iterator<Presence> getPresences(String user) {
        Map<String, Presence> byResource = mPresences.get(key(user));
        if (byResource == null || byResource.isEmpty()) {
            return Collections.singletonList(getPresence(user)).iterator();
        }
        return new ArrayList<Presence>(byResource.values()).iterator();
    }

    void processPresence(Presence presence) {
        String from = presence.getFrom();
        if (from == null) {
            return;
        }
        Presence.Type type = presence.getType();
        if (type == Presence.Type.available || type == Presence.Type.unavailable) {
            synchronized (this) {
                Map<String, Presence> byResource = mPresences.get(key(from));
                if (byResource == null) {
                    byResource = new LinkedHashMap<String, Presence>();
                    mPresences.put(key(from), byResource);
                }
                byResource.put(StringUtils.parseResource(from), presence);
            }
            if (contains(from)) {
                for (RosterListener listener : mListeners) {
                    listener.presenceChanged(presence);
                }
            }
        } else if (type == Presence.Type.subscribe && mSubscriptionMode != SubscriptionMode.manual) {
            Presence response = new Presence(mSubscriptionMode == SubscriptionMode.accept_all
                                             ? Presence.Type.subscribed : Presence.Type.unsubscribed);
            response.setTo(from);
            mConnection.sendPacket(response);
        } else if (type == Presence.Type.subscribed || type == Presence.Type.unsubscribed) {
            RosterEntry entry = getEntry(from);
            if (entry != null) {
                // This stub updates the pending flag and the subscription type from the presence
                // itself. In Smack 3 a subscribed or unsubscribed presence leaves entries alone,
                // and they change only through roster pushes from the server.
                entry.setSubscriptionPending(false);
                if (type == Presence.Type.subscribed) {
                    entry.setType(entry.getType() == RosterPacket.ItemType.from
                                  ? RosterPacket.ItemType.both : RosterPacket.ItemType.to);
                }
                for (RosterListener listener : mListeners) {
                    listener.entriesUpdated(Collections.singletonList(entry.getUser()));
                }
            }
        }
    }
}
