package com.fentenex.core.utility.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A Smack extension with no attributes or content: its presence is what it says.
 */
public abstract class MarkerExtension implements ExtensionElement {
    private final String element;
    private final String namespace;

    MarkerExtension(String element, String namespace) {
        this.element = element;
        this.namespace = namespace;
    }

    @Override
    public CharSequence toXML(XmlEnvironment enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.closeEmptyElement();
        return xml;
    }

    @Override
    public String getElementName() {
        return element;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }
}
