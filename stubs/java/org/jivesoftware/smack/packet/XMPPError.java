// Stand-in for the Smack 3 fork's XMPPError: an error code, type, condition and message, with its XML.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class XMPPError {
    public enum Type {
        WAIT, CANCEL, MODIFY, AUTH, CONTINUE
    }

    private final int mCode;
    private final Type mType;
    private final String mCondition;
    private final String mMessage;

    public XMPPError(int code) {
        this(code, null, null, null);
    }

    public XMPPError(int code, String message) {
        this(code, null, null, message);
    }

    public XMPPError(int code, Type type, String condition, String message) {
        mCode = code;
        mType = type;
        mCondition = condition;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public Type getType() {
        return mType;
    }

    public String getCondition() {
        return mCondition;
    }

    public String getMessage() {
        return mMessage;
    }

    public String toXML() {
        StringBuilder buf = new StringBuilder("<error code=\"").append(mCode).append("\"");
        if (mType != null) {
            buf.append(" type=\"").append(mType.name().toLowerCase()).append("\"");
        }
        buf.append(">");
        if (mCondition != null) {
            buf.append("<").append(mCondition).append(" xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/>");
        }
        if (mMessage != null) {
            buf.append("<text xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\">")
               .append(StringUtils.escapeForXML(mMessage)).append("</text>");
        }
        buf.append("</error>");
        return buf.toString();
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        if (mCondition != null) {
            buf.append(mCondition);
        }
        buf.append("(").append(mCode).append(")");
        if (mMessage != null) {
            buf.append(" ").append(mMessage);
        }
        return buf.toString();
    }
}
