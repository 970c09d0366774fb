package com.fentenex.core.utility.xmpp;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.xml.XmlPullParser;

/**
 * Smack extension "one_time_video" naming a video that may be viewed once by its attachment id; its message type is "one_time_video".
 */
public class ChatOneTimeVideoExtension extends SourceExtension {
    public static final String NAMESPACE = "http://jabber.org/protocol/chatonetimevideo";

    public ChatOneTimeVideoExtension(String source) {
        super("one_time_video", NAMESPACE, source);
    }

    /**
     * Builds a ChatOneTimeVideoExtension from the source attribute of the "one_time_video" element.
     */
    public static class Provider extends ExtensionElementProvider<ChatOneTimeVideoExtension> {

        @Override
        public ChatOneTimeVideoExtension parse(XmlPullParser parser, int i, XmlEnvironment xmlEnvironment) {
            // A missing attribute comes back null, so the source may be null in the result.
            return new ChatOneTimeVideoExtension(parser.getAttributeValue(null, "source"));
        }

    }
}
