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
 * Smack extension "emoji" carrying the code of one of the app's emojis (R.array.emoji_array).
 */
public class ChatEmojiExtension implements ExtensionElement {
    public static final String NAMESPACE = "http://jabber.org/protocol/chatemoji";
    private String code;

    public ChatEmojiExtension(String code) {
        super();
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    @Override
    public CharSequence toXML(XmlEnvironment enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("code", code);
        xml.closeEmptyElement();
        return xml;
    }

    @Override
    public String getElementName() {
        return "emoji";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }


    public static class Provider extends ExtensionElementProvider<ChatEmojiExtension> {

        @Override
        public ChatEmojiExtension parse(XmlPullParser parser, int i, XmlEnvironment xmlEnvironment) throws XmlPullParserException, IOException, SmackParsingException {
            // A missing attribute comes back null, so the code may be null in the result.
            return new ChatEmojiExtension(parser.getAttributeValue(null, "code"));
        }

    }
}
