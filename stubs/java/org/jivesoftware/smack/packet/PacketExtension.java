// Stand-in for the Smack 3 fork's PacketExtension (XMPP client library, not served by any registry).
package org.jivesoftware.smack.packet;

public interface PacketExtension {
    String getElementName();

    String getNamespace();

    String toXML();
}
