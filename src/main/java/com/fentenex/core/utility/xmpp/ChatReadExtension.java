package com.fentenex.core.utility.xmpp;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.xml.XmlPullParser;

/**
 * Marker extension "read" with no attributes or content: the sender has read the conversation up to now.
 */
public class ChatReadExtension extends MarkerExtension {
    public static final String NAMESPACE = "http://jabber.org/protocol/chatread";

    public ChatReadExtension() {
        super("read", NAMESPACE);
    }

    public static class Provider extends ExtensionElementProvider<ChatReadExtension> {

        @Override
        public ChatReadExtension parse(XmlPullParser parser, int i, XmlEnvironment xmlEnvironment) {
            // Nothing is read from the parser, so every "read" element yields a new empty
            // instance.
            return new ChatReadExtension();
        }

    }
}
