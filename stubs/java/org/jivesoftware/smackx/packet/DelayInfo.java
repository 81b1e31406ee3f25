// Stand-in for the Smack 3 fork's DelayInfo: the delayed delivery stamp of XEP-0203.
package org.jivesoftware.smackx.packet;

import java.util.Date;

public class DelayInfo extends DelayInformation {
    public DelayInfo(Date stamp) {
        super(stamp);
    }

    @Override
    public String getElementName() {
        return "delay";
    }

    @Override
    public String getNamespace() {
        return "urn:xmpp:delay";
    }

    @Override
    public String toXML() {
        return "<delay xmlns=\"urn:xmpp:delay\" stamp=\"" + formatStamp("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'") + "\"/>";
    }
}
