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
 * Smack extension "data" in the stanza's own namespace "jabber:client", carrying the time a
 * message was created. The one-time image and video screens show that time instead of the time
 * of receipt.
 */
public class ChatDataExtension implements ExtensionElement {
    public static final String NAMESPACE = "jabber:client";
    private String created;

    public ChatDataExtension(String created) {
        super();
        this.created = created;
    }

    public String getCreated() {
        return created;
    }

    @Override
    public CharSequence toXML(XmlEnvironment enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("created", created);
        xml.closeEmptyElement();
        return xml;
    }

    @Override
    public String getElementName() {
        return "data";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }


    public static class Provider extends ExtensionElementProvider<ChatDataExtension> {

        @Override
        public ChatDataExtension parse(XmlPullParser parser, int i, XmlEnvironment xmlEnvironment) throws XmlPullParserException, IOException, SmackParsingException {
            // A missing attribute comes back null, so the time may be null in the result.
            return new ChatDataExtension(parser.getAttributeValue(null, "created"));
        }

    }
}
