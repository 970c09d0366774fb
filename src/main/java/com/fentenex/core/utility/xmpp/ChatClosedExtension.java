/*
 * Marks a group chat as closed with an empty XMPP element named "closed" in its own namespace. The
 * element has no attributes or content, so its presence alone is the signal. The nested Provider
 * returns a fresh instance without reading anything from the parser.
 */
package com.fentenex.core.utility.xmpp;

import java.io.IOException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.parsing.SmackParsingException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;

public class ChatClosedExtension  implements ExtensionElement {
    public static final String NAMESPACE = "http://jabber.org/protocol/groupchatclosed";

    @Override
    public CharSequence toXML(XmlEnvironment enclosingNamespace) {
        // Only the element name and namespace are written, producing a self-closing tag.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.closeEmptyElement();
        return xml;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        // Produces the same output as the XmlEnvironment overload; the enclosing namespace
        // argument is not used.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.closeEmptyElement();
        return xml;
    }

    public String getElementName() {
        return "closed";
    }

    public String getNamespace() {
        return NAMESPACE;
    }


    public static class Provider  extends ExtensionElementProvider<ChatClosedExtension> {

        @Override
        public ChatClosedExtension parse(XmlPullParser parser, int i, XmlEnvironment xmlEnvironment) throws XmlPullParserException, IOException, SmackParsingException {

            // Nothing is read because the element carries no data; each parse yields a new,
            // equivalent instance.
            return new ChatClosedExtension();

        }

    }
}
