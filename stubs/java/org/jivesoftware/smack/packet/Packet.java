// Stand-in for the Smack 3 fork's Packet: holds the addressing, id, error and extensions it is given.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Packet {
    private static long sNextId = 0;
    private static final String PREFIX = StringUtils.randomString(5) + "-";

    private String mPacketId;
    private String mTo;
    private String mFrom;
    private XMPPError mError;
    private final List<PacketExtension> mExtensions = new ArrayList<PacketExtension>();
    private final Map<String, Object> mProperties = new LinkedHashMap<String, Object>();

    private static synchronized String nextId() {
        return PREFIX + (sNextId++);
    }

    public String getPacketID() {
        // No value makes this return null in this stub, unlike Smack 3, where setting the
        // ID_NOT_AVAILABLE constant does.
        if (mPacketId == null) {
            mPacketId = nextId();
        }
        return mPacketId;
    }

    public void setPacketID(String packetId) {
        mPacketId = packetId;
    }

    public String getTo() {
        return mTo;
    }

    public void setTo(String to) {
        mTo = to;
    }

    public String getFrom() {
        return mFrom;
    }

    public void setFrom(String from) {
        mFrom = from;
    }

    public XMPPError getError() {
        return mError;
    }

    public void setError(XMPPError error) {
        mError = error;
    }

    public synchronized Collection<PacketExtension> getExtensions() {
        return Collections.unmodifiableList(new ArrayList<PacketExtension>(mExtensions));
    }

    public PacketExtension getExtension(String namespace) {
        return getExtension(null, namespace);
    }

    public synchronized PacketExtension getExtension(String elementName, String namespace) {
        for (PacketExtension ext : mExtensions) {
            if ((elementName == null || elementName.equals(ext.getElementName()))
                && namespace != null && namespace.equals(ext.getNamespace())) {
                return ext;
            }
        }
        return null;
    }

    public synchronized void addExtension(PacketExtension extension) {
        mExtensions.add(extension);
    }

    public synchronized void removeExtension(PacketExtension extension) {
        mExtensions.remove(extension);
    }

    /** Local properties of the packet; they are not part of its XML. */
    public synchronized Object getProperty(String name) {
        return mProperties.get(name);
    }

    public synchronized void setProperty(String name, Object value) {
        mProperties.put(name, value);
    }

    public synchronized Collection<String> getPropertyNames() {
        return Collections.unmodifiableSet(new java.util.LinkedHashSet<String>(mProperties.keySet()));
    }

    /** The attributes shared by every stanza: id, to and from. */
    protected String attributesXML() {
        StringBuilder buf = new StringBuilder();
        buf.append(" id=\"").append(StringUtils.escapeForXML(getPacketID())).append("\"");
        if (mTo != null) {
            buf.append(" to=\"").append(StringUtils.escapeForXML(mTo)).append("\"");
        }
        if (mFrom != null) {
            buf.append(" from=\"").append(StringUtils.escapeForXML(mFrom)).append("\"");
        }
        return buf.toString();
    }

    /** The error and the extensions, as child elements. */
    protected synchronized String extensionsXML() {
        StringBuilder buf = new StringBuilder();
        // Properties are left out of the XML here, unlike Smack 3, which writes them into the
        // stanza as a properties extension.
        if (mError != null) {
            buf.append(mError.toXML());
        }
        for (PacketExtension ext : mExtensions) {
            buf.append(ext.toXML());
        }
        return buf.toString();
    }

    public abstract String toXML();

    @Override
    public String toString() {
        return toXML();
    }
}
