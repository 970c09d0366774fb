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
 * Smack extension "sender_info" that group messages carry: the sender's nickname, profile
 * picture id and user id, so that room members can show who sent a message.
 */
public class UserInfoExtension implements ExtensionElement {
    public static final String NAMESPACE = "http://jabber.org/protocol/userinfo";
    private String nickname;
    private String pictureId;
    private String userId;

    public UserInfoExtension(String nickname, String pictureId, String userId) {
        super();
        this.nickname = nickname;
        this.pictureId = pictureId;
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getPictureId() {
        return pictureId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public CharSequence toXML(XmlEnvironment enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        xml.attribute("nickname", nickname);
        xml.attribute("pictureId", pictureId);
        xml.attribute("userId", userId);
        xml.closeEmptyElement();
        return xml;
    }

    @Override
    public String getElementName() {
        return "sender_info";
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }


    /**
     * Builds a UserInfoExtension from the attributes of a "sender_info" element.
     */
    public static class Provider extends ExtensionElementProvider<UserInfoExtension> {

        @Override
        public UserInfoExtension parse(XmlPullParser parser, int i, XmlEnvironment xmlEnvironment) throws XmlPullParserException, IOException, SmackParsingException {
            // A missing attribute comes back null rather than throwing.
            return new UserInfoExtension(parser.getAttributeValue(null, "nickname"),
                    parser.getAttributeValue(null, "pictureId"), parser.getAttributeValue(null, "userId"));
        }

    }
}
