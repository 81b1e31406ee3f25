// Stand-in for the Smack 3 fork's ArchiveQueryPacket: a message archive query (urn:xmpp:mam:tmp) for up to max
// messages after the given archive id, paged with result set management.
package org.jivesoftware.smackx.archive;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class ArchiveQueryPacket extends IQ {
    private final String mAfter;
    private final int mMax;

    public ArchiveQueryPacket(String after, int max) {
        mAfter = after;
        mMax = max;
        setType(IQ.Type.GET);
    }

    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns=\"urn:xmpp:mam:tmp\">");
        buf.append("<set xmlns=\"http://jabber.org/protocol/rsm\"><max>").append(mMax).append("</max>");
        if (mAfter != null) {
            buf.append("<after>").append(StringUtils.escapeForXML(mAfter)).append("</after>");
        }
        buf.append("</set></query>");
        return buf.toString();
    }
}
