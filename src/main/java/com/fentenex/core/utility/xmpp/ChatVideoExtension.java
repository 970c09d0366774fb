package com.fentenex.core.utility.xmpp;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.xml.XmlPullParser;

/**
 * Smack extension "video" naming an uploaded video by its attachment id; its message type is "video".
 */
public class ChatVideoExtension extends SourceExtension {
    public static final String NAMESPACE = "http://jabber.org/protocol/chatvideo";

    public ChatVideoExtension(String source) {
        super("video", NAMESPACE, source);
    }

    /**
     * Builds a ChatVideoExtension from the source attribute of the "video" element.
     */
    public static class Provider extends ExtensionElementProvider<ChatVideoExtension> {

        @Override
        public ChatVideoExtension parse(XmlPullParser parser, int i, XmlEnvironment xmlEnvironment) {
            // A missing attribute comes back null, so the source may be null in the result.
            return new ChatVideoExtension(parser.getAttributeValue(null, "source"));
        }

    }
}
