// Stand-in for the Smack 3 fork's ForwardedProvider: parses a forwarded element (XEP-0297) with its delay stamp
// and the message inside it; the message's extensions are parsed by the providers registered for them.
package org.jivesoftware.smackx.forward.provider;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.forward.Forwarded;
import org.jivesoftware.smackx.packet.DelayInfo;
import org.xmlpull.v1.XmlPullParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ForwardedProvider implements PacketExtensionProvider {
    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        DelayInfo delay = null;
        Message message = null;
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                if ("delay".equals(parser.getName())) {
                    Date stamp = parseStamp(parser.getAttributeValue(null, "stamp"));
                    delay = (stamp != null) ? new DelayInfo(stamp) : null;
                } else if ("message".equals(parser.getName())) {
                    message = parseMessage(parser);
                }
            } else if ((event == XmlPullParser.END_TAG && parser.getDepth() == depth)
                       || event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return new Forwarded(delay, message);
    }

    /** Parses a message element, the parser standing on its start tag, and leaves it on its end tag. */
    public static Message parseMessage(XmlPullParser parser) throws Exception {
        Message message = new Message();
        message.setPacketID(parser.getAttributeValue(null, "id"));
        message.setTo(parser.getAttributeValue(null, "to"));
        message.setFrom(parser.getAttributeValue(null, "from"));
        String type = parser.getAttributeValue(null, "type");
        if (type != null) {
            try {
                message.setType(Message.Type.valueOf(type));
            } catch (IllegalArgumentException e) {
                message.setType(Message.Type.normal);
            }
        }
        int depth = parser.getDepth();
        while (true) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (parser.getDepth() == depth + 1 && "body".equals(name)) {
                    message.setBody(parser.nextText());
                } else if (parser.getDepth() == depth + 1 && "subject".equals(name)) {
                    message.setSubject(parser.nextText());
                } else if (parser.getDepth() == depth + 1 && "thread".equals(name)) {
                    message.setThread(parser.nextText());
                } else if (parser.getDepth() == depth + 1) {
                    Object provider = ProviderManager.getInstance().getExtensionProvider(name, parser.getNamespace());
                    if (provider instanceof PacketExtensionProvider) {
                        message.addExtension(((PacketExtensionProvider) provider).parseExtension(parser));
                    } else {
                        // An extension with no registered provider is dropped in this stub,
                        // whereas Smack's PacketParserUtils keeps it as a DefaultPacketExtension.
                        skip(parser);
                    }
                }
            } else if ((event == XmlPullParser.END_TAG && parser.getDepth() == depth)
                       || event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return message;
    }

    private static void skip(XmlPullParser parser) throws Exception {
        int depth = parser.getDepth();
        while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                return;
            }
        }
    }

    /** Parses an XEP-0082 date-time such as 2010-07-10T23:08:25Z or 2010-07-10T23:08:25.123Z; null if invalid. */
    public static Date parseStamp(String stamp) {
        if (stamp == null) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyyMMdd'T'HH:mm:ss"};
        for (String pattern : patterns) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(stamp);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }
}
