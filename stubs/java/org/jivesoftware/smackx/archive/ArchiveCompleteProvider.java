// Stand-in for the Smack 3 fork's ArchiveCompleteProvider: parses the archive query reply's last id.
package org.jivesoftware.smackx.archive;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class ArchiveCompleteProvider implements IQProvider {
    @Override
    public IQ parseIQ(XmlPullParser parser) throws Exception {
        String last = null;
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG && "last".equals(parser.getName())) {
                last = parser.nextText();
            } else if ((event == XmlPullParser.END_TAG && parser.getDepth() == depth)
                       || event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return new ArchiveCompleteIQ(last);
    }
}
