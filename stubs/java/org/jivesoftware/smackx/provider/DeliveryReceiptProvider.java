// Stand-in for the Smack 3 fork's DeliveryReceiptProvider: parses a receipt element into a DeliveryReceipt.
package org.jivesoftware.smackx.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.packet.DeliveryReceipt;
import org.xmlpull.v1.XmlPullParser;

public class DeliveryReceiptProvider implements PacketExtensionProvider {
    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        return new DeliveryReceipt(parser.getAttributeValue(null, "id"));
    }
}
