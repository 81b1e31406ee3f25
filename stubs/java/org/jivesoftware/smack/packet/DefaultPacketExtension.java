// Stand-in for the Smack 3 fork's DefaultPacketExtension: a named element holding simple name/value children.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultPacketExtension implements PacketExtension {
    private final String mElementName;
    private final String mNamespace;
    private final Map<String, String> mValues = new LinkedHashMap<String, String>();

    public DefaultPacketExtension(String elementName, String namespace) {
        mElementName = elementName;
        mNamespace = namespace;
    }

    @Override
    public String getElementName() {
        return mElementName;
    }

    @Override
    public String getNamespace() {
        return mNamespace;
    }

    /**
     * This returns the live key set of the map, where Smack 3 returns an unmodifiable copy. A
     * caller here sees later changes and can remove values through it.
     */
    public synchronized Collection<String> getNames() {
        return mValues.keySet();
    }

    public synchronized String getValue(String name) {
        return mValues.get(name);
    }

    public synchronized void setValue(String name, String value) {
        mValues.put(name, value);
    }

    @Override
    public synchronized String toXML() {
        StringBuilder buf = new StringBuilder("<").append(mElementName)
            .append(" xmlns=\"").append(mNamespace).append("\">");
        for (Map.Entry<String, String> e : mValues.entrySet()) {
            buf.append("<").append(e.getKey()).append(">")
               .append(StringUtils.escapeForXML(e.getValue()))
               .append("</").append(e.getKey()).append(">");
        }
        buf.append("</").append(mElementName).append(">");
        return buf.toString();
    }
}
