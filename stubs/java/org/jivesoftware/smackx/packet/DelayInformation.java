// Stand-in for the Smack 3 fork's DelayInformation: the legacy delayed delivery stamp (XEP-0091).
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.PacketExtension;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Unlike Smack's class, this stub keeps no from or reason, so its XML carries only the stamp.
 */
public class DelayInformation implements PacketExtension {
    private final Date mStamp;

    public DelayInformation(Date stamp) {
        mStamp = stamp;
    }

    public Date getStamp() {
        return mStamp;
    }

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "jabber:x:delay";
    }

    protected String formatStamp(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(mStamp);
    }

    @Override
    public String toXML() {
        return "<" + getElementName() + " xmlns=\"" + getNamespace() + "\" stamp=\""
            + formatStamp("yyyyMMdd'T'HH:mm:ss") + "\"/>";
    }
}
