package com.fentenex.core.utility.xmpp;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.xml.XmlPullParser;

/**
 * Marker extension "join" with no attributes or content: the sender has joined the group.
 */
public class ChatJoinedExtension extends MarkerExtension {
    public static final String NAMESPACE = "http://jabber.org/protocol/groupchatjoin";

    public ChatJoinedExtension() {
        super("join", NAMESPACE);
    }

    public static class Provider extends ExtensionElementProvider<ChatJoinedExtension> {

        @Override
        public ChatJoinedExtension parse(XmlPullParser parser, int i, XmlEnvironment xmlEnvironment) {
            // Nothing is read from the parser, so every "join" element yields a new empty
            // instance.
            return new ChatJoinedExtension();
        }

    }
}
