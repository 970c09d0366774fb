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
 * Smack extension "video" naming an uploaded video by its attachment id, written in the source attribute.
 * The receiving screens take getType() as the message type, which is always "video".
 */
public class ChatVideoExtension implements ExtensionElement {
    public static final String NAMESPACE = "http://jabber.org/protocol/chatvideo";
    private String source;

    public ChatVideoExtension(String source) {
        super();
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public String getType() {
        return "video";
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
        return "video";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }


    /**
     * Builds a ChatVideoExtension from the source attribute of a "video" element.
     */
    public static class Provider extends ExtensionElementProvider<ChatVideoExtension> {

        @Override
        public ChatVideoExtension parse(XmlPullParser parser, int i, XmlEnvironment xmlEnvironment) throws XmlPullParserException, IOException, SmackParsingException {
            // A missing attribute comes back null, so the source may be null in the result.
            return new ChatVideoExtension(parser.getAttributeValue(null, "source"));
        }

    }
}
