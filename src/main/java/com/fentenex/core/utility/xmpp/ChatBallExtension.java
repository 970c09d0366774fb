/*
 * Carries a comment and an overs value, both as plain strings, on an empty XMPP element named
 * "ball" in its own namespace. Both toXML overloads write the two values as attributes. The nested
 * Provider reads them back by the same names into a new instance.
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

public class ChatBallExtension implements ExtensionElement {
    public static final String NAMESPACE = "http://jabber.org/protocol/chatball";
    /**
     * Kept as text and never parsed as a number anywhere in this class.
     */
    private String comment;
    private String overs;

    public ChatBallExtension(String comment, String overs) {
        super();
        this.comment = comment;
        this.overs = overs;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getOvers() {
        return overs;
    }

    public void setOvers(String overs) {
        this.overs = overs;
    }

    @Override
    public CharSequence toXML(XmlEnvironment enclosingNamespace) {
        // The builder starts the element from getElementName and getNamespace; closeEmptyElement
        // ends it as a self-closing tag.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("comment", comment);
        xml.attribute("overs", overs);
        xml.closeEmptyElement();
        return xml;
    }


    @Override
    public CharSequence toXML(String enclosingNamespace) {
        // Produces the same output as the XmlEnvironment overload; the enclosing namespace
        // argument is not used.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("comment", comment);
        xml.attribute("overs", overs);
        xml.closeEmptyElement();
        return xml;
    }

    @Override
    public String getElementName() {
        return "ball";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }


    public static class Provider extends ExtensionElementProvider<ChatBallExtension> {

        @Override
        public ChatBallExtension parse(XmlPullParser parser, int i, XmlEnvironment xmlEnvironment) throws XmlPullParserException, IOException, SmackParsingException {

            // Both stay null if reading an attribute fails, so callers of getComment and getOvers
            // must allow null.
            String comment = null;
            String overs = null;

            try {
                comment = parser.getAttributeValue(null, "comment");
                overs = parser.getAttributeValue(null, "overs");
            } catch (Exception e) {
            }

            return new ChatBallExtension(comment, overs);
        }


    }
}
