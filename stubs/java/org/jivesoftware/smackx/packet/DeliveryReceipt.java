// Stand-in for the Smack 3 fork's DeliveryReceipt: the receipt (XEP-0184) for the message with the given id.
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public class DeliveryReceipt implements PacketExtension {
    public static final String NAMESPACE = "urn:xmpp:receipts";

    private final String mId;

    public DeliveryReceipt(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    @Override
    public String getElementName() {
        return "received";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        return "<received xmlns=\"" + NAMESPACE + "\" id=\"" + StringUtils.escapeForXML(mId) + "\"/>";
    }
}
