/*
 * Carries information about a stream host as an empty XMPP element named "host" in its own
 * namespace, with every value written as an attribute. Both toXML overloads write the same seven
 * attributes. The nested Provider reads them back into a new instance, treating any failure as a
 * reason to keep defaults. The agoraId field is sent under the attribute name userStreamId.
 */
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
 * A mutable holder: every value can be changed through setters after construction and is read at
 * the moment toXML runs.
 */
public class ChatAgoraHostExtension implements ExtensionElement {
    public static final String NAMESPACE = "http://jabber.org/protocol/chathost";
    private int agoraId;
    private String hostId;
    private String hostImageId;
    private String hostName;
    private boolean isVerified;
    private boolean isInfluencer;
    private boolean isForceClose;

    public ChatAgoraHostExtension(int agoraId, String hostId, String hostImageId, String hostName, boolean isVerified, boolean isInfluencer, boolean isForceClose) {
        super();
        this.agoraId = agoraId;
        this.hostId = hostId;
        this.hostImageId = hostImageId;
        this.hostName = hostName;
        this.isVerified = isVerified;
        this.isInfluencer = isInfluencer;
        this.isForceClose = isForceClose;
    }

    public int getAgoraId() {
        return agoraId;
    }

    public void setAgoraId(int agoraId) {
        this.agoraId = agoraId;
    }

    public String getHostId() {
        return hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    public String getHostImageId() {
        return hostImageId;
    }

    public void setHostImageId(String hostImageId) {
        this.hostImageId = hostImageId;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public void setVerified(boolean verified) {
        isVerified = verified;
    }

    public boolean isInfluencer() {
        return isInfluencer;
    }

    public void setInfluencer(boolean influencer) {
        isInfluencer = influencer;
    }

    public boolean isForceClose() {
        return isForceClose;
    }

    public void setForceClose(boolean forceClose) {
        isForceClose = forceClose;
    }

    @Override
    public CharSequence toXML(XmlEnvironment enclosingNamespace) {
        // The builder built from this opens the element using getElementName and getNamespace; the
        // attributes are then added onto that start tag.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // The wire name userStreamId differs from the field name, and Provider reads the same name
        // back.
        xml.attribute("userStreamId", agoraId);
        xml.attribute("hostId", hostId);
        xml.attribute("hostImageId", hostImageId);
        xml.attribute("hostName", hostName);
        xml.attribute("isVerified", isVerified);
        xml.attribute("isInfluencer", isInfluencer);
        xml.attribute("isForceClose", isForceClose);
        // Ends the element as a self-closing tag, so no child content is ever written.
        xml.closeEmptyElement();
        return xml;
    }


    @Override
    public CharSequence toXML(String enclosingNamespace) {
        // Produces the same output as the XmlEnvironment overload; the enclosing namespace
        // argument is not used.
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("userStreamId", agoraId);
        xml.attribute("hostId", hostId);
        xml.attribute("hostImageId", hostImageId);
        xml.attribute("hostName", hostName);
        xml.attribute("isVerified", isVerified);
        xml.attribute("isInfluencer", isInfluencer);
        xml.attribute("isForceClose", isForceClose);
        xml.closeEmptyElement();
        return xml;
    }

    @Override
    public String getElementName() {
        return "host";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }


    public static class Provider extends ExtensionElementProvider<ChatAgoraHostExtension> {

        @Override
        public ChatAgoraHostExtension parse(XmlPullParser parser, int i, XmlEnvironment xmlEnvironment) throws XmlPullParserException, IOException, SmackParsingException {
            // These defaults are what the element holds when the matching attributes cannot be
            // read.
            int agoraId = 0;
            String hostId = null;
            String hostImageId = null;
            String hostName = null;
            boolean isVerified = false;
            boolean isInfluencer = false;
            boolean isForceClose = false;

            // The first failure leaves the remaining attributes at their defaults
            try {
                // A missing or non-numeric userStreamId makes Integer.parseInt throw
                // NumberFormatException, e.g. for null. The result is then host id, image id and
                // name null, and all three flags false.
                agoraId = Integer.parseInt(parser.getAttributeValue(null, "userStreamId"));
                hostId = parser.getAttributeValue(null, "hostId");
                hostImageId = parser.getAttributeValue(null, "hostImageId");
                hostName = parser.getAttributeValue(null, "hostName");
                // Boolean.parseBoolean gives true only for "true" in any letter case; a missing
                // attribute or any other text gives false without throwing.
                isVerified = Boolean.parseBoolean(parser.getAttributeValue(null, "isVerified"));
                isInfluencer = Boolean.parseBoolean(parser.getAttributeValue(null, "isInfluencer"));
                isForceClose = Boolean.parseBoolean(parser.getAttributeValue(null, "isForceClose"));
            } catch (Exception e) {
            }

            return new ChatAgoraHostExtension(agoraId, hostId, hostImageId, hostName, isVerified, isInfluencer, isForceClose);
        }

    }
}
