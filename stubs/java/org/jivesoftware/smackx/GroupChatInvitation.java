// Stand-in for the Smack 3 fork's GroupChatInvitation: the jabber:x:conference invitation to a room.
package org.jivesoftware.smackx;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class GroupChatInvitation implements PacketExtension {
    public static final String ELEMENT_NAME = "x";
    public static final String NAMESPACE = "jabber:x:conference";

    private final String mRoomAddress;

    public GroupChatInvitation(String roomAddress) {
        mRoomAddress = roomAddress;
    }

    public String getRoomAddress() {
        return mRoomAddress;
    }

    @Override
    public String getElementName() {
        return ELEMENT_NAME;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        return "<x xmlns=\"" + NAMESPACE + "\" jid=\"" + StringUtils.escapeForXML(mRoomAddress) + "\"/>";
    }
}
