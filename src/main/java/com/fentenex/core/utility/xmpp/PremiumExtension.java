package com.fentenex.core.utility.xmpp;

import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.xml.XmlPullParser;

/**
 * Marker extension "premium" with no attributes or content: the message is a premium message of a stream or match chat.
 */
public class PremiumExtension extends MarkerExtension {
    public static final String NAMESPACE = "http://jabber.org/protocol/chatpremium";

    public PremiumExtension() {
        super("premium", NAMESPACE);
    }

    public static class Provider extends ExtensionElementProvider<PremiumExtension> {

        @Override
        public PremiumExtension parse(XmlPullParser parser, int i, XmlEnvironment xmlEnvironment) {
            // Nothing is read from the parser, so every "premium" element yields a new empty
            // instance.
            return new PremiumExtension();
        }

    }
}
