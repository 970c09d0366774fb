package com.fentenex.core.utility.xmpp;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.xml.XmlPullParser;

/**
 * Smack extension "one_time_image" naming an image that may be viewed once by its attachment id; its message type is "one_time_image".
 */
public class ChatOneTimeImageExtension extends SourceExtension {
    public static final String NAMESPACE = "http://jabber.org/protocol/chatonetimeimage";

    public ChatOneTimeImageExtension(String source) {
        super("one_time_image", NAMESPACE, source);
    }

    /**
     * Builds a ChatOneTimeImageExtension from the source attribute of the "one_time_image" element.
     */
    public static class Provider extends ExtensionElementProvider<ChatOneTimeImageExtension> {

        @Override
        public ChatOneTimeImageExtension parse(XmlPullParser parser, int i, XmlEnvironment xmlEnvironment) {
            // A missing attribute comes back null, so the source may be null in the result.
            return new ChatOneTimeImageExtension(parser.getAttributeValue(null, "source"));
        }

    }
}
