package com.fentenex.core.utility.xmpp;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.xml.XmlPullParser;

/**
 * Marker extension "left" with no attributes or content: the sender has left, or was removed from, the group.
 */
public class ChatLeftExtension extends MarkerExtension {
    public static final String NAMESPACE = "http://jabber.org/protocol/groupchatleft";

    public ChatLeftExtension() {
        super("left", NAMESPACE);
    }

    public static class Provider extends ExtensionElementProvider<ChatLeftExtension> {

        @Override
        public ChatLeftExtension parse(XmlPullParser parser, int i, XmlEnvironment xmlEnvironment) {
            // Nothing is read from the parser, so every "left" element yields a new empty
            // instance.
            return new ChatLeftExtension();
        }

    }
}
