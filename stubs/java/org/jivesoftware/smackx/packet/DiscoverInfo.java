// Stand-in for the Smack 3 fork's DiscoverInfo: the disco#info IQ (XEP-0030) and the features it lists.
package org.jivesoftware.smackx.packet;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Smack's class, this stub keeps only features, with no identities or node in its XML.
 */
public class DiscoverInfo extends IQ {
    public static final String NAMESPACE = "http://jabber.org/protocol/disco#info";

    private final List<String> mFeatures = new ArrayList<String>();

    public synchronized void addFeature(String feature) {
        if (!mFeatures.contains(feature)) {
            mFeatures.add(feature);
        }
    }

    public synchronized boolean containsFeature(String feature) {
        return mFeatures.contains(feature);
    }

    @Override
    public synchronized String getChildElementXML() {
        StringBuilder buf = new StringBuilder("<query xmlns=\"" + NAMESPACE + "\">");
        for (String feature : mFeatures) {
            buf.append("<feature var=\"").append(StringUtils.escapeForXML(feature)).append("\"/>");
        }
        buf.append("</query>");
        return buf.toString();
    }
}
