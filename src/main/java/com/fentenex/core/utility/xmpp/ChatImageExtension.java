package com.fentenex.core.utility.xmpp;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.xml.XmlPullParser;

/**
 * Smack extension "image" naming an uploaded image by its attachment id; its message type is "image".
 */
public class ChatImageExtension extends SourceExtension {
    public static final String NAMESPACE = "http://jabber.org/protocol/chatimage";

    public ChatImageExtension(String source) {
        super("image", NAMESPACE, source);
    }

    /**
     * Builds a ChatImageExtension from the source attribute of the "image" element.
     */
    public static class Provider extends ExtensionElementProvider<ChatImageExtension> {

        @Override
        public ChatImageExtension parse(XmlPullParser parser, int i, XmlEnvironment xmlEnvironment) {
            // A missing attribute comes back null, so the source may be null in the result.
            return new ChatImageExtension(parser.getAttributeValue(null, "source"));
        }

    }
}
