// Stand-in for the Smack 3 fork's MessageArchivedPacketExtensionProvider: parses the archived element's id.
package org.jivesoftware.smackx.archive;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class MessageArchivedPacketExtensionProvider implements PacketExtensionProvider {
    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        return new MessageArchivedPacketExtension(parser.getAttributeValue(null, "id"));
    }
}
