package com.fentenex.core.utility.xmpp;

import java.io.IOException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.parsing.SmackParsingException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;

/**
 * Smack extension "fast_voice" naming a recorded voice note by its attachment id (source) with
 * its length. The receiving screens take getType() as the message type, which is always
 * "fast_voice".
 */
public class ChatFastVoiceExtension implements ExtensionElement {
    public static final String NAMESPACE = "http://jabber.org/protocol/chatfastvoice";
    private String source;
    private long length;

    public ChatFastVoiceExtension(String source, long length) {
        super();
        this.source = source;
        this.length = length;
    }

    public String getSource() {
        return source;
    }

    public String getType() {
        return "fast_voice";
    }

    public long getLength() {
        return length;
    }

    @Override
    public CharSequence toXML(XmlEnvironment enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("source", source);
        xml.attribute("length", length);
        xml.closeEmptyElement();
        return xml;
    }

    @Override
    public String getElementName() {
        return "fast_voice";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }


    /**
     * Builds a ChatFastVoiceExtension from the attributes of a "fast_voice" element.
     */
    public static class Provider extends ExtensionElementProvider<ChatFastVoiceExtension> {

        @Override
        public ChatFastVoiceExtension parse(XmlPullParser parser, int i, XmlEnvironment xmlEnvironment) throws XmlPullParserException, IOException, SmackParsingException {
            String source = parser.getAttributeValue(null, "source");
            long length = 0;

            // A missing or non-numeric length leaves it 0; the source is kept either way.
            try {
                length = Long.parseLong(parser.getAttributeValue(null, "length"));
            } catch (Exception e) {
            }

            return new ChatFastVoiceExtension(source, length);
        }

    }
}
