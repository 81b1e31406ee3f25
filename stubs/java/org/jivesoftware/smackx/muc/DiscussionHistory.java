// Stand-in for the Smack 3 fork's DiscussionHistory: which past room messages to ask for when joining.
package org.jivesoftware.smackx.muc;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DiscussionHistory {
    private Date mSince;

    public Date getSince() {
        return mSince;
    }

    public void setSince(Date since) {
        mSince = since;
    }

    String toXML() {
        if (mSince == null) {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "<history since=\"" + format.format(mSince) + "\"/>";
    }
}
