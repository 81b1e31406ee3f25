// Stand-in for the Smack 3 fork's CarbonManagerProvider: parses a received or sent carbon and its forwarded message.
package org.jivesoftware.smackx.carbons.provider;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smackx.carbons.Carbon;
import org.jivesoftware.smackx.forward.Forwarded;
import org.jivesoftware.smackx.forward.provider.ForwardedProvider;
import org.xmlpull.v1.XmlPullParser;

public class CarbonManagerProvider implements PacketExtensionProvider {
    private final ForwardedProvider mForwardedProvider = new ForwardedProvider();

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        Carbon.Direction direction = Carbon.Direction.valueOf(parser.getName());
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
        return new Carbon(direction, forwarded);
    }
}
