// Stand-in for the Smack 3 fork's IQ stanza: holds its type, and wraps the subclass's child element in its XML.
package org.jivesoftware.smack.packet;

public abstract class IQ extends Packet {
    public static class Type {
        public static final Type GET = new Type("get");
        public static final Type SET = new Type("set");
        public static final Type RESULT = new Type("result");
        public static final Type ERROR = new Type("error");

        private final String mValue;

        private Type(String value) {
            mValue = value;
        }

        public static Type fromString(String type) {
            if (type == null) {
                return null;
            }
            type = type.toLowerCase();
            if (GET.mValue.equals(type)) {
                return GET;
            } else if (SET.mValue.equals(type)) {
                return SET;
            } else if (RESULT.mValue.equals(type)) {
                return RESULT;
            } else if (ERROR.mValue.equals(type)) {
                return ERROR;
            }
            return null;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

    private Type mType = Type.GET;

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        mType = (type == null) ? Type.GET : type;
    }

    /** The child element of this IQ, or null for none. */
    public abstract String getChildElementXML();

    @Override
    public String toXML() {
        StringBuilder buf = new StringBuilder("<iq");
        buf.append(attributesXML());
        buf.append(" type=\"").append(mType).append("\">");
        String child = getChildElementXML();
        if (child != null) {
            buf.append(child);
        }
        buf.append(extensionsXML());
        buf.append("</iq>");
        return buf.toString();
    }
}
