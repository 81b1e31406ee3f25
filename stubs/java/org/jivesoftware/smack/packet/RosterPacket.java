// Stand-in for the Smack 3 fork's RosterPacket: the roster query IQ and its subscription item types.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class RosterPacket extends IQ {
    public enum ItemType {
        none, to, from, both, remove
    }

    /** One roster item: the user, a display name and the subscription type. */
    public static class Item {
        private final String mUser;
        private final String mName;
        private ItemType mItemType = ItemType.none;
        private final List<String> mGroups = new ArrayList<String>();

        public Item(String user, String name) {
            mUser = user;
            mName = name;
        }

        public String getUser() {
            return mUser;
        }

        public String getName() {
            return mName;
        }

        public ItemType getItemType() {
            return mItemType;
        }

        public void setItemType(ItemType itemType) {
            mItemType = itemType;
        }

        public List<String> getGroupNames() {
            return mGroups;
        }

        public void addGroupName(String group) {
            if (!mGroups.contains(group)) {
                mGroups.add(group);
            }
        }

        public String toXML() {
            StringBuilder buf = new StringBuilder("<item jid=\"").append(StringUtils.escapeForXML(mUser)).append("\"");
            if (mName != null) {
                buf.append(" name=\"").append(StringUtils.escapeForXML(mName)).append("\"");
            }
            if (mItemType != null && mItemType != ItemType.none) {
                buf.append(" subscription=\"").append(mItemType).append("\"");
            }
            buf.append(">");
            for (String group : mGroups) {
                buf.append("<group>").append(StringUtils.escapeForXML(group)).append("</group>");
            }
            buf.append("</item>");
            return buf.toString();
        }
    }

    private final List<Item> mItems = new ArrayList<Item>();

    public void addRosterItem(Item item) {
        mItems.add(item);
    }

    public List<Item> getRosterItems() {
        return mItems;
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns=\"jabber:iq:roster\">");
        for (Item item : mItems) {
            buf.append(item.toXML());
        }
        buf.append("</query>");
        return buf.toString();
    }
}
