// Stand-in for the Smack 3 fork's Form: a data form (XEP-0004) of a given type; its XML is the x element.
package org.jivesoftware.smackx;

import org.jivesoftware.smack.packet.PacketExtension;

public class Form implements PacketExtension {
    public static final String TYPE_FORM = "form";
    public static final String TYPE_SUBMIT = "submit";
    public static final String TYPE_CANCEL = "cancel";
    public static final String TYPE_RESULT = "result";

    private final String mType;

    public Form(String type) {
        mType = type;
    }

    public String getType() {
        return mType;
    }

    @Override
    public String getElementName() {
        return "x";
    }

    @Override
    public String getNamespace() {
        return "jabber:x:data";
    }

    @Override
    public String toXML() {
        return "<x xmlns=\"jabber:x:data\" type=\"" + mType + "\"/>";
    }
}
