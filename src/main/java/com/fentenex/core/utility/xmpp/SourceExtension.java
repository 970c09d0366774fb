package com.fentenex.core.utility.xmpp;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.util.XmlStringBuilder;

/**
 * A Smack extension naming an uploaded file by its attachment id, written in the source attribute.
 * The receiving screens take getType(), the element's name, as the message type.
 */
public abstract class SourceExtension implements ExtensionElement {
    private final String element;
    private final String namespace;
    private final String source;

    SourceExtension(String element, String namespace, String source) {
        this.element = element;
        this.namespace = namespace;
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    public String getType() {
        return element;
    }

    @Override
    public CharSequence toXML(XmlEnvironment enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("source", source);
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
