// Stand-in for the Smack 3 fork's Nick: the user nickname extension (XEP-0172).
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class Nick implements PacketExtension {
    public static final String NAMESPACE = "http://jabber.org/protocol/nick";

    private final String mName;

    public Nick(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String getElementName() {
        return "nick";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        return "<nick xmlns=\"" + NAMESPACE + "\">" + StringUtils.escapeForXML(mName) + "</nick>";
    }
}
