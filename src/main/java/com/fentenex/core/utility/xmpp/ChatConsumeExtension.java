/*
 * Reports that a chat message was consumed, using an empty XMPP element named "consumed" that
 * carries the message id and message time as string attributes. Both toXML overloads write the
 * same two attributes. The nested Provider reads them back by the same names into a new, read-only
 * instance.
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

public class ChatConsumeExtension implements ExtensionElement {

    public static final String NAMESPACE = "http://jabber.org/protocol/chatconsumed";
    /**
     * The id and time have no setters, so they are fixed once constructed.
     */
    private String messageId;
    private String messageTime;

    public ChatConsumeExtension(String messageId, String messageTime) {
        super();
        this.messageId = messageId;
        this.messageTime = messageTime;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getMessageTime() {
        return messageTime;
    }


    @Override
    public CharSequence toXML(XmlEnvironment enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // The wire names use underscores (message_id, message_time), unlike the field names; the
        // Provider reads the same underscored names.
        xml.attribute("message_id", messageId);
        xml.attribute("message_time", messageTime);
        xml.closeEmptyElement();
        return xml;
    }

    @Override
    public CharSequence toXML(String enclosingNamespace) {
        // Produces the same output as the XmlEnvironment overload; the enclosing namespace
        // argument is not used.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("message_id", messageId);
        xml.attribute("message_time", messageTime);
        xml.closeEmptyElement();
        return xml;
    }

    @Override
    public String getElementName() {
        return "consumed";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;

    }


    public static class Provider extends ExtensionElementProvider<ChatConsumeExtension> {

        @Override
        public ChatConsumeExtension parse(XmlPullParser parser, int i, XmlEnvironment xmlEnvironment) throws XmlPullParserException, IOException, SmackParsingException {

            // Both stay null if reading fails, so getMessageId and getMessageTime may return null
            // for a received element.
            String messageId = null;
            String messageTime = null;

            try {
                messageId = parser.getAttributeValue(null, "message_id");
                messageTime = parser.getAttributeValue(null, "message_time");
            } catch (Exception e) {
            }

            return new ChatConsumeExtension(messageId, messageTime);
        }

    }
}
