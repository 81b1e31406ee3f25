// Stand-in for the Smack 3 fork's ArchivedMessagePacketExtension: one archive result, holding the archived
// message, the time it was archived and its archive id.
package org.jivesoftware.smackx.archive;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

import java.util.Date;

public class ArchivedMessagePacketExtension implements PacketExtension {
    private final String mArchiveId;
    private final Date mDate;
    private final Message mMessage;

    public ArchivedMessagePacketExtension(String archiveId, Date date, Message message) {
        mArchiveId = archiveId;
        mDate = date;
        mMessage = message;
    }

    public String getArchiveId() {
        return mArchiveId;
    }

    public Date getDate() {
        return mDate;
    }

    public Message getMessage() {
        return mMessage;
    }

    @Override
    public String getElementName() {
        return "result";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:mam:tmp";
    }

    @Override
    public String toXML() {
        return "<result xmlns=\"urn:xmpp:mam:tmp\" id=\"" + StringUtils.escapeForXML(mArchiveId) + "\">"
            + "<forwarded xmlns=\"urn:xmpp:forward:0\">" + (mMessage != null ? mMessage.toXML() : "")
            + "</forwarded></result>";
    }
}
