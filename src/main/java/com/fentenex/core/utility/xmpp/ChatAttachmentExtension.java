/*
 * Carries a chat attachment as an empty XMPP element named "attachment", holding a type and a
 * source string as attributes. Both toXML overloads write the same two attributes. The nested
 * Provider reads them back into a new instance in the constructor's type-then-source order.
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

public class ChatAttachmentExtension implements ExtensionElement {
    public static final String NAMESPACE = "http://jabber.org/protocol/chatattachment";
    private String type;
    private String source;

    /**
     * The first argument is stored as type and the second as source; the Provider passes them in
     * that order.
     */
    public ChatAttachmentExtension(String mtype, String url) {
        super();
        this.type = mtype;
        this.source = url;
    }

    public String getSource() {
        return source;
    }

    public String getType() {
        return type;
    }


    @Override
    public String getElementName() {
        return "attachment";
    }

    @Override
    public CharSequence toXML(XmlEnvironment enclosingNamespace) {
        // Attribute order on the wire is source then type; readers look attributes up by name, so
        // the order does not matter.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("source", source);
        xml.attribute("type", type);
        xml.closeEmptyElement();
        return xml;
    }

    /**
     * Produces the same output as the XmlEnvironment overload; the enclosing namespace argument is
     * not used.
     */
    @Override
    public CharSequence toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("source", source);
        xml.attribute("type", type);
        xml.closeEmptyElement();
        return xml;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }


    public static class Provider extends ExtensionElementProvider<ChatAttachmentExtension> {

        @Override
        public ChatAttachmentExtension parse(XmlPullParser parser, int i, XmlEnvironment xmlEnvironment) throws XmlPullParserException, IOException, SmackParsingException {

            // Both stay null if the read fails, giving an attachment with no type or source.
            String type = null;
            String source = null;

            try {
                type = parser.getAttributeValue(null, "type");
                source = parser.getAttributeValue(null, "source");
            } catch (Exception e) {
            }

            return new ChatAttachmentExtension(type, source);
        }


    }
}
