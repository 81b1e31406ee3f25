// Stand-in for the Smack 3 fork's Carbon: a message carbon (XEP-0280), received or sent, wrapping a Forwarded.
package org.jivesoftware.smackx.carbons;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smackx.forward.Forwarded;

public class Carbon implements PacketExtension {
    public static final String NAMESPACE = "urn:xmpp:carbons:2";

    public enum Direction {
        received, sent;

        public String getElementName() {
            return name();
        }
    }

    private final Direction mDirection;
    private final Forwarded mForwarded;

    public Carbon(Direction direction, Forwarded forwarded) {
        mDirection = direction;
        mForwarded = forwarded;
    }

    public Direction getDirection() {
        return mDirection;
    }

    public Forwarded getForwarded() {
        return mForwarded;
    }

    @Override
    public String getElementName() {
        return mDirection.getElementName();
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public String toXML() {
        return "<" + getElementName() + " xmlns=\"" + NAMESPACE + "\">"
            + (mForwarded != null ? mForwarded.toXML() : "") + "</" + getElementName() + ">";
    }
}
