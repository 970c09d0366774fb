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
 * Smack extension "image" naming an uploaded image by its attachment id, written in the source attribute.
 * The receiving screens take getType() as the message type, which is always "image".
 */
public class ChatImageExtension implements ExtensionElement {
    public static final String NAMESPACE = "http://jabber.org/protocol/chatimage";
    private String source;

    public ChatImageExtension(String source) {
        super();
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public String getType() {
        return "image";
    }

    @Override
    public CharSequence toXML(XmlEnvironment enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("source", source);
        xml.closeEmptyElement();
        return xml;
    }

    @Override
    public String getElementName() {
        return "image";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }


    /**
     * Builds a ChatImageExtension from the source attribute of a "image" element.
     */
    public static class Provider extends ExtensionElementProvider<ChatImageExtension> {

        @Override
        public ChatImageExtension parse(XmlPullParser parser, int i, XmlEnvironment xmlEnvironment) throws XmlPullParserException, IOException, SmackParsingException {
            // A missing attribute comes back null, so the source may be null in the result.
            return new ChatImageExtension(parser.getAttributeValue(null, "source"));
        }

    }
}
