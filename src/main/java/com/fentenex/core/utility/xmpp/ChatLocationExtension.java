package com.fentenex.core.utility.xmpp;

import java.io.IOException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.XmlEnvironment;
import org.jivesoftware.smack.parsing.SmackParsingException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.jivesoftware.smack.util.XmlStringBuilder;
import org.jivesoftware.smack.xml.XmlPullParser;
import org.jivesoftware.smack.xml.XmlPullParserException;

/**
 * Smack extension "location" with the name of a place and its coordinates. The name (a place
 * name and address on separate lines) is the element's text, where line breaks survive.
 */
public class ChatLocationExtension implements ExtensionElement {
    public static final String NAMESPACE = "http://jabber.org/protocol/chatlocation";
    private String address;
    private double latitude;
    private double longitude;

    public ChatLocationExtension(String address, double latitude, double longitude) {
        super();
        this.address = address;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public CharSequence toXML(XmlEnvironment enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("latitude", String.valueOf(latitude));
        xml.attribute("longitude", String.valueOf(longitude));
        // A place without a name is sent as an empty element.
        if (address == null) {
            xml.closeEmptyElement();
        } else {
            xml.rightAngleBracket();
            xml.escape(address);
            xml.closeElement(this);
        }
        return xml;
    }

    @Override
    public String getElementName() {
        return "location";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }


    /**
     * Builds a ChatLocationExtension from the attributes and text of a "location" element.
     */
    public static class Provider extends ExtensionElementProvider<ChatLocationExtension> {

        @Override
        public ChatLocationExtension parse(XmlPullParser parser, int i, XmlEnvironment xmlEnvironment) throws XmlPullParserException, IOException, SmackParsingException {
            double latitude = 0;
            double longitude = 0;

            // The first missing or non-numeric coordinate leaves it and the next one at 0.
            try {
                latitude = Double.parseDouble(parser.getAttributeValue(null, "latitude"));
                longitude = Double.parseDouble(parser.getAttributeValue(null, "longitude"));
            } catch (Exception e) {
            }

            // nextText reads the name up to the end of the element; an empty element gives null.
            String address = parser.nextText();
            return new ChatLocationExtension(address.isEmpty() ? null : address, latitude, longitude);
        }

    }
}
