// Stand-in for the Smack 3 fork's Message stanza: holds type, body, subject and thread, and builds its XML.
package org.jivesoftware.smack.packet;

import org.jivesoftware.smack.util.StringUtils;

public class Message extends Packet {
    public enum Type {
        normal, chat, groupchat, headline, error
    }

    private Type mType = Type.normal;
    /**
     * This stub holds one body and one subject, where Smack 3 keeps a body and a subject per
     * language.
     */
    private String mBody;
    private String mSubject;
    private String mThread;

    public Message() {
    }

    public Message(String to) {
        setTo(to);
    }

    public Message(String to, Type type) {
        setTo(to);
        setType(type);
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        if (type == null) {
            throw new IllegalArgumentException("Type cannot be null.");
        }
        mType = type;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getThread() {
        return mThread;
    }

    public void setThread(String thread) {
        mThread = thread;
    }

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<message");
        buf.append(attributesXML());
        if (mType != Type.normal) {
            buf.append(" type=\"").append(mType).append("\"");
        }
        buf.append(">");
        if (mSubject != null) {
            buf.append("<subject>").append(StringUtils.escapeForXML(mSubject)).append("</subject>");
        }
        if (mBody != null) {
            buf.append("<body>").append(StringUtils.escapeForXML(mBody)).append("</body>");
        }
        if (mThread != null) {
            buf.append("<thread>").append(StringUtils.escapeForXML(mThread)).append("</thread>");
        }
        buf.append(extensionsXML());
        buf.append("</message>");
        return buf.toString();
    }
}
