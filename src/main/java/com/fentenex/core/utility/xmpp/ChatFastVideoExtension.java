package com.fentenex.core.utility.xmpp;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.xml.XmlPullParser;

/**
 * Smack extension "fast_video" naming a quick video recorded in the chat by its attachment id; its message type is "fast_video".
 */
public class ChatFastVideoExtension extends SourceExtension {
    public static final String NAMESPACE = "http://jabber.org/protocol/chatfastvideo";

    public ChatFastVideoExtension(String source) {
        super("fast_video", NAMESPACE, source);
    }

    /**
     * Builds a ChatFastVideoExtension from the source attribute of the "fast_video" element.
     */
    public static class Provider extends ExtensionElementProvider<ChatFastVideoExtension> {

        @Override
        public ChatFastVideoExtension parse(XmlPullParser parser, int i, XmlEnvironment xmlEnvironment) {
            // A missing attribute comes back null, so the source may be null in the result.
            return new ChatFastVideoExtension(parser.getAttributeValue(null, "source"));
        }

    }
}
