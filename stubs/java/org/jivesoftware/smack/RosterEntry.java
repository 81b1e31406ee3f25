// Stand-in for the Smack 3 fork's RosterEntry: one contact of the roster, with its name, subscription type,
// groups and whether a subscription request is pending.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.RosterPacket;

import java.util.ArrayList;
import java.util.List;

public class RosterEntry {
    private final Roster mRoster;
    private final String mUser;
    private String mName;
    private RosterPacket.ItemType mType;
    private boolean mSubscriptionPending;
    private final List<String> mGroups = new ArrayList<String>();

    RosterEntry(Roster roster, String user, String name, RosterPacket.ItemType type, boolean subscriptionPending) {
        mRoster = roster;
        mUser = user;
        mName = name;
        mType = type;
        mSubscriptionPending = subscriptionPending;
    }

    public String getUser() {
        return mUser;
    }

    public String getName() {
        return mName;
    }

    /** Renames the entry, and tells the server when connected. */
    public void setName(String name) {
        if (name != null && name.equals(mName)) {
            return;
        }
        mName = name;
        mRoster.entryUpdated(this);
    }

    public RosterPacket.ItemType getType() {
        return mType;
    }

    void setType(RosterPacket.ItemType type) {
        mType = type;
    }

    /** True while a subscription request sent to this contact is unanswered. */
    public boolean isSubscriptionPending() {
        return mSubscriptionPending;
    }

    void setSubscriptionPending(boolean pending) {
        mSubscriptionPending = pending;
    }

    public List<String> getGroupNames() {
        return mGroups;
    }

    RosterPacket.Item toItem() {
        RosterPacket.Item item = new RosterPacket.Item(mUser, mName);
        item.setItemType(mType);
        for (String group : mGroups) {
            item.addGroupName(group);
        }
        return item;
    }

    @Override
    public String toString() {
        return (mName != null ? mName + ": " : "") + mUser;
    }
}
