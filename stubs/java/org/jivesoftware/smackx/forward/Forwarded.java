// Stand-in for the Smack 3 fork's Forwarded: a forwarded stanza (XEP-0297) with its optional delay stamp.
package org.jivesoftware.smackx.forward;

import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.packet.DelayInfo;

public class Forwarded implements PacketExtension {
    public static final String NAMESPACE = "urn:xmpp:forward:0";

    private final DelayInfo mDelay;
    private final Packet mForwardedPacket;

    public Forwarded(DelayInfo delay, Packet forwardedPacket) {
        mDelay = delay;
        mForwardedPacket = forwardedPacket;
    }

    public DelayInfo getDelayInfo() {
        return mDelay;
    }

    public Packet getForwardedPacket() {
        return mForwardedPacket;
    }

    @Override
    public String getElementName() {
        return "forwarded";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        return "<forwarded xmlns=\"" + NAMESPACE + "\">" + (mDelay != null ? mDelay.toXML() : "")
            + (mForwardedPacket != null ? mForwardedPacket.toXML() : "") + "</forwarded>";
    }
}
