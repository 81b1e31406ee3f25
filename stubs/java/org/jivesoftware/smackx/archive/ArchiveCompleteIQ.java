// Stand-in for the Smack 3 fork's ArchiveCompleteIQ: the reply ending an archive query, with the id of the last
// message it returned (null when there was nothing more).
package org.jivesoftware.smackx.archive;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class ArchiveCompleteIQ extends IQ {
    private final String mLast;

    public ArchiveCompleteIQ(String last) {
        mLast = last;
        setType(IQ.Type.RESULT);
    }

    public String getLast() {
        return mLast;
    }

    @Override
    public String getChildElementXML() {
        return "<query xmlns=\"urn:xmpp:mam:tmp\"><set xmlns=\"http://jabber.org/protocol/rsm\">"
            + (mLast != null ? "<last>" + StringUtils.escapeForXML(mLast) + "</last>" : "") + "</set></query>";
    }
}
