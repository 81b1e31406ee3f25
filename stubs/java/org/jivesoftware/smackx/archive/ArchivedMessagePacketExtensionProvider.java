// Stand-in for the Smack 3 fork's ArchivedMessagePacketExtensionProvider: parses an archive result, its delay
// stamp and its forwarded message.
package org.jivesoftware.smackx.archive;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.forward.Forwarded;
import org.jivesoftware.smackx.forward.provider.ForwardedProvider;
import org.xmlpull.v1.XmlPullParser;

public class ArchivedMessagePacketExtensionProvider implements PacketExtensionProvider {
    private final ForwardedProvider mForwardedProvider = new ForwardedProvider();

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        String id = parser.getAttributeValue(null, "id");
        Forwarded forwarded = null;
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG && "forwarded".equals(parser.getName())) {
                forwarded = (Forwarded) mForwardedProvider.parseExtension(parser);
            } else if ((event == XmlPullParser.END_TAG && parser.getDepth() == depth)
                       || event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        Message message = (forwarded != null) ? (Message) forwarded.getForwardedPacket() : null;
        return new ArchivedMessagePacketExtension(id,
                                                  (forwarded != null && forwarded.getDelayInfo() != null)
                                                      ? forwarded.getDelayInfo().getStamp() : null,
                                                  message);
    }
}
