// Stand-in for the Smack 3 fork's MessageArchivedPacketExtension: the server's note of the archive id it gave a
// message.
package org.jivesoftware.smackx.archive;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class MessageArchivedPacketExtension implements PacketExtension {
    private final String mArchivedId;

    public MessageArchivedPacketExtension(String archivedId) {
        mArchivedId = archivedId;
    }

    public String getArchivedId() {
        return mArchivedId;
    }

    @Override
    public String getElementName() {
        return "archived";
    }

    @Override
    public String getNamespace() {
        return "jabber:client";
    }

    @Override
    public String toXML() {
        return "<archived id=\"" + StringUtils.escapeForXML(mArchivedId) + "\"/>";
    }
}
