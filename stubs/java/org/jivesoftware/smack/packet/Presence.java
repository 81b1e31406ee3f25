// Stand-in for the Smack 3 fork's Presence stanza: holds type, mode, status and priority, and builds its XML.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class Presence extends Packet {
    public enum Type {
        available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error
    }

    public enum Mode {
        chat, available, away, xa, dnd
    }

    private Type mType;
    private Mode mMode;
    private String mStatus;
    private int mPriority = Integer.MIN_VALUE;

    public Presence(Type type) {
        setType(type);
    }

    public Presence(Type type, String status, int priority, Mode mode) {
        setType(type);
        setStatus(status);
        setPriority(priority);
        setMode(mode);
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        if (type == null) {
            throw new NullPointerException("Type cannot be null");
        }
        mType = type;
    }

    public Mode getMode() {
        return mMode;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        if (priority < -128 || priority > 128) {
            throw new IllegalArgumentException("Priority value " + priority + " is not valid.");
        }
        mPriority = priority;
    }

    public boolean isAvailable() {
        return mType == Type.available;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<presence");
        buf.append(attributesXML());
        if (mType != Type.available) {
            buf.append(" type=\"").append(mType).append("\"");
        }
        buf.append(">");
        if (mStatus != null) {
            buf.append("<status>").append(StringUtils.escapeForXML(mStatus)).append("</status>");
        }
        if (mPriority != Integer.MIN_VALUE) {
            buf.append("<priority>").append(mPriority).append("</priority>");
        }
        if (mMode != null && mMode != Mode.available) {
            buf.append("<show>").append(mMode).append("</show>");
        }
        buf.append(extensionsXML());
        buf.append("</presence>");
        return buf.toString();
    }
}
