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
 * Marker extension "join" with no attributes or content: the sender has joined the group.
 */
public class ChatJoinedExtension implements ExtensionElement {
    public static final String NAMESPACE = "http://jabber.org/protocol/groupchatjoin";

    @Override
    public CharSequence toXML(XmlEnvironment enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.closeEmptyElement();
        return xml;
    }

    @Override
    public String getElementName() {
        return "join";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }


    public static class Provider extends ExtensionElementProvider<ChatJoinedExtension> {

        @Override
        public ChatJoinedExtension parse(XmlPullParser parser, int i, XmlEnvironment xmlEnvironment) throws XmlPullParserException, IOException, SmackParsingException {
            // Nothing is read from the parser, so every "join" element yields a new empty
            // instance.
            return new ChatJoinedExtension();
        }

    }
}
