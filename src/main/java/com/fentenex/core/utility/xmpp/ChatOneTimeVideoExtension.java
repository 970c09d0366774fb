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
 * Smack extension "one_time_video" naming a video that may be viewed once by its attachment id, written in the source attribute.
 * The receiving screens take getType() as the message type, which is always "one_time_video".
 */
public class ChatOneTimeVideoExtension implements ExtensionElement {
    public static final String NAMESPACE = "http://jabber.org/protocol/chatonetimevideo";
    private String source;

    public ChatOneTimeVideoExtension(String source) {
        super();
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public String getType() {
        return "one_time_video";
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
        return "one_time_video";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }


    /**
     * Builds a ChatOneTimeVideoExtension from the source attribute of a "one_time_video" element.
     */
    public static class Provider extends ExtensionElementProvider<ChatOneTimeVideoExtension> {

        @Override
        public ChatOneTimeVideoExtension parse(XmlPullParser parser, int i, XmlEnvironment xmlEnvironment) throws XmlPullParserException, IOException, SmackParsingException {
            // A missing attribute comes back null, so the source may be null in the result.
            return new ChatOneTimeVideoExtension(parser.getAttributeValue(null, "source"));
        }

    }
}
