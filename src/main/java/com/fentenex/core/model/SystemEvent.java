/*
 * Defines numeric event codes and a small mutable carrier that pairs one code with optional
 * payload values. A sender builds a SystemEvent from one of the short constants plus whichever
 * string, int or boolean payload that event needs. A receiver reads getEvent to decide how to read
 * the other fields. The constants come in feature groups, mostly as success and failure pairs, and
 * no two constants share a value. LoginStatus is a separate status set whose numbers are read
 * through getValue.
 */
package com.fentenex.core.model;

/**
 * Every field has a public setter, so a receiver that changes an instance alters what every holder
 * of the same reference sees.
 */
public class SystemEvent {
    /**
     * Codes are plain shorts rather than an enum, so any short can be passed to the constructors,
     * and nothing here checks that a value is one of these constants.
     */
    public static final short SIGNIN_SUCCESS = 0x01;
    public static final short SIGNIN_FAILURE = 0x02;
    public static final short SIGNOUT_SUCCESS = 0x03;
    public static final short SIGNOUT_FAILURE = 0x04;
    public static final short GOOGLE_REGISTRATION_SUCCESS = 0x05;
    public static final short GOOGLE_REGISTRATION_FAILURE = 0x06;
    public static final short FACEBOOK_CONNECT_SUCCCESS = 0x07;
    public static final short FACEBOOK_CONNECT_FAILURE = 0x08;
    public static final short PROFILE_FREEZE_SUCCESS = 0x09;
    public static final short PROFILE_FREEZE_FAILURE = 0x0A;
    public static final short PROFILE_DELETE_SUCCESS = 0x0B;
    public static final short PROFILE_DELETE_FAILURE = 0x0C;
    public static final short FORGOT_PASSWORD_EMAIL_VALID_SUCCESS = 0x0D;
    public static final short FORGOT_PASSWORD_EMAIL_VALID_FAILURE = 0x0E;
    public static final short PASSWORD_CHANGED_SUCCESS = 0x0F;
    public static final short PASSWORD_CHANGED_FAILURE = 0x10;
    public static final short EMAIL_REGISTRATION_SEND_SUCCESS = 0x11;
    public static final short EMAIL_REGISTRATION_SEND_FAILURE = 0x12;
    public static final short CHAT_SEND_ATTACHMENT_SUCCESS = 0x13;
    public static final short CHAT_SEND_SUCCESS = 0x14;
    public static final short CHAT_SEND_FAILURE = 0x15;
    public static final short CONVERSATION_DELETE_SUCCESS = 0x16;
    public static final short CONVERSATION_DELETE_FAILURE = 0x17;
    public static final short CONVERSATION_MARKED_SUCCESS = 0x18;
    public static final short CONVERSATION_MARKED_FAILURE = 0x19;
    public static final short CONVERSATION_LIKED_SUCCESS = 0x1A;
    public static final short CONVERSATION_DISLIKED_SUCCESS = 0x1B;
    public static final short CONVERSATION_LIKED_FAILURE = 0x1C;
    public static final short PROFILE_FOLLOW_SUCCESS = 0x1E;
    public static final short PROFILE_FOLLOW_FAILURE = 0x1F;
    public static final short PROFILE_UNFOLLOW_SUCCESS = 0x20;
    public static final short PROFILE_UNFOLLOW_FAILURE = 0x21;
    public static final short PROFILE_BLOCK_SUCCESS = 0x22;
    public static final short PROFILE_BLOCK_FAILURE = 0x23;
    public static final short PROFILE_UNBLOCK_SUCCESS = 0x24;
    public static final short PROFILE_UNBLOCK_FAILURE = 0x25;
    public static final short PROFILE_UPDATE_SUCCESS = 0x26;
    public static final short PROFILE_UPDATE_FAILURE = 0x27;
    public static final short PROFILE_ORIENTATION_UPDATE_SUCCESS = 0x28;
    public static final short PROFILE_ORIENTATION_UPDATE_FAILURE = 0x29;
    public static final short PROFILE_ORIENTATION_GET_SUCCESS = 0x2A;
    public static final short PROFILE_ORIENTATION_GET_FAILURE = 0x2B;
    public static final short PROFILE_LINKS = 0x2D;
    public static final short POST_SEND_SUCCESS = 0x32;
    public static final short POST_SEND_FAILURE = 0x33;
    public static final short POST_SEND_BEGIN_SUCCESS = 0x34;
    public static final short POST_SEND_BEGIN_FAILURE = 0x35;
    public static final short POST_SEND_CHUNK_SUCCESS = 0x36;
    public static final short POST_SEND_CHUNK_FAILURE = 0x37;
    public static final short POST_SEND_END_SUCCESS = 0x38;
    public static final short POST_SEND_END_FAILURE = 0x39;
    public static final short POST_DELETE_SUCCESS = 0x3A;
    public static final short POST_DELETE_FAILURE = 0x3B;
    public static final short POST_DELETED = 0x48;
    /**
     * Groups are listed by feature, not by value, and hex and decimal literals are mixed.
     * GROUP_CLOSE_SUCCESS (0x4E, 78) comes before GROUP_LEAVE_SUCCESS (0x4C, 76), so a new code
     * must be checked against every constant in the class to keep values unique.
     */
    public static final short GROUP_CLOSE_SUCCESS = 0x4E;
    public static final short GROUP_CLOSE_FAILURE = 0x4F;
    public static final short GROUP_LEAVE_SUCCESS = 0x4C;
    public static final short GROUP_LEAVE_FAILURE = 0x4D;

    public static final short PROFILE_IMAGE_UPLOAD_SUCCESS = 0x50;
    public static final short PROFILE_IMAGE_UPLOAD_FAILURE = 0x51;
    public static final short COMMENT_LIKE_SUCCESS = 0x49;
    public static final short COMMENT_LIKE_FAILURE = 0x4A;
    public static final short COMMENT_UNLIKE_SUCCESS = 0x4B;
    public static final short COMMENT_UNLIKE_FAILURE = 0x46;
    public static final short HASHTAG_LOAD_FAILURE = 0x47;
    /**
     * 0x140 is 320 in decimal, so this code sits numerically near the 300-range codes further
     * down, such as 0x12C (300) to 0x133 (307), not near its neighbours here.
     */
    public static final short UPLOAD_VIDEO_ERROR = 0x140;
    public static final short NETWORK_ERROR = 0x64;
    public static final short MUST_LINK_ACCOUNT = 0x71;
    public static final short LINK_ACCOUNT = 0x70;
    public static final short LINK_ACCOUNT_SUCCESS = 0x72;
    public static final short LINK_ACCOUNT_FAILURE = 0x73;
    public static final short SERVER_RESULT_CODE_INVALID_REQUEST = 0x5A;
    public static final short SERVER_RESULT_CODE_MOBILE_APP_VERSION_EXCEPTION = 0x5B;
    public static final short SERVER_RESULT_CODE_NOT_ALLOWED = 0x5C;
    public static final short SERVER_RESULT_CODE_UNEXPECTED_ERROR = 0x5D;
    public static final short SERVER_RESULT_CODE_VELOCITY_BLOCKED = 0x5E;
    public static final short SERVER_RESULT_CODE_INVALID_TOKEN = 0x5F;
    public static final short SERVER_RESULT_CODE_USER_IS_GUEST = 0x60;
    public static final short SERVER_RESULT_CODE_REGISTER_USER_EXISTS = 0x61;
    public static final short SERVER_RESULT_CODE_ERROR_WITH_POPUP = 0x62;
    public static final short SERVER_IN_MAINTENANCE = 0x63;
    /**
     * In decimal these are 200 to 203, listed out of numeric order: 0xC9 (201) comes before 0xC8
     * (200).
     */
    public static final short XMPP_AUTHENTICATED = 0xC9;
    public static final short XMPP_ONLINE = 0xC8;
    public static final short XMPP_OFFLINE = 0xCA;
    public static final short XMPP_RECONNECTING = 0xCB;
    public static final short SUBSCRIBE_OLD_SUCCESS = 0x12C;
    public static final short SUBSCRIBE_OLD_FAILURE = 0x12D;
    public static final short SIGNIN_REQUEST_SMS_SUCCESS = 0x12E;
    public static final short SIGNIN_REQUEST_SMS_FAILURE = 0x12F;
    public static final short SIGNIN_SMS_VERIFICATION_RECEIVED = 0x130;
    public static final short SIGNIN_SMS_VERIFICATION_TIMEOUT = 0x131;
    public static final short SIGNIN_SMS_CODE_SUCCESS = 0x132;
    public static final short SIGNIN_SMS_CODE_FAILURE = 0x133;
    /**
     * The 0x258 to 0x25E block (600 to 606) is spread over several lines: SIGNIN_GUEST_SUCCESS is
     * 0x259, SHOW_ADSFREE is 0x25B and POPI_VALIDATION_FAILURE is 0x25E. The 0x1F4 to 0x1F9
     * validation codes are 500 to 505.
     */
    public static final short POPI_VALIDATION_SUCCESS = 0x258;
    public static final short FACEBOOK_VALIDATION_SUCCESS = 0x1F4;
    public static final short GOOGLE_VALIDATION_SUCCESS = 0x1F6;
    public static final short POPI_VALIDATION_FAILURE = 0x25E;
    public static final short FACEBOOK_VALIDATION_FAILURE = 0x1F5;
    public static final short GOOGLE_VALIDATION_FAILURE = 0x1F7;
    public static final short EMAIL_VALIDATION_SUCCESS = 0x1F8;
    public static final short EMAIL_VALIDATION_FAILURE = 0x1F9;
    public static final short CONTACT_US_SUCCESS = 0x40;
    public static final short CONTACT_US_FAILURE = 0x41;
    public static final short REPORT_BUG_SUCCESS = 0x3E;
    public static final short REPORT_BUG_FAILURE = 0x3F;
    public static final short CAPTCHA_SUCCESS = 0x3C;
    public static final short CAPTCHA_FAILURE = 0x3D;
    public static final short REMOVE_NAME_TAG_SUCCESS = 0x42;
    public static final short REMOVE_NAME_TAG_FAILURE = 0x43;
    public static final short REMOVE_NAME_TAG_COMMENT_SUCCESS = 0x44;
    public static final short REMOVE_NAME_TAG_COMMENT_FAILURE = 0x45;
    public static final short COMMENT_CREATE_SUCCESS = 0x53;
    public static final short COMMENT_CREATE_FAILURE = 0x54;
    public static final short SIGNIN_GUEST_SUCCESS = 0x259;
    public static final short SIGNIN_GUEST_FAILURE = 0x25A;
    public static final short CLEAR_CACHE = 0x25C;
    public static final short REFRESH_GCM_TOKEN = 0x25D;
    public static final short SHOW_ADSFREE = 0x25B;
    public static final short GET_PRIVACY_SETTINGS_SUCCESS = 0x262;
    public static final short GET_PRIVACY_SETTINGS_FAILURE = 0x263;
    public static final short SET_PRIVACY_SETTINGS_SUCCESS = 0x264;
    public static final short SET_PRIVACY_SETTINGS_FAILURE = 0x265;


    /**
     * The (short) casts on these decimal literals change nothing, because each value fits in a
     * short and an in-range int constant can be assigned to a short without a cast, as SKU_DETAILS
     * = 630 shows. A value above 32767 would need the cast and would wrap to a negative number;
     * for example, (short)32768 is -32768.
     */
    public static final short GET_UPLOAD_METADATA_SUCCESS = (short)190;
    public static final short GET_UPLOAD_METADATA_FAIL = (short)191;
    public static final short EVENT_GROUP_JOIN_SUCCESS = (short)170;
    public static final short EVENT_GROUP_JOIN_FAIL = (short)171;
    public static final short EVENT_GROUP_JOIN_FAIL_FULL = (short)172;
    public static final short EVENT_SUGGESTION_SUCCESS = (short)174;
    public static final short EVENT_SUGGESTION_FAIL = (short)175;
    public static final short URL_METADATA_SUCCESS = (short)160;
    public static final short URL_METADATA_FAIL = (short)161;
    public static final short STORY_DELETE_SUCCESS = (short)180;
    public static final short STORY_DELETE_FAIL = (short)181;
    public static final short STORY_KISS_SUCCESS = (short)182;
    public static final short STORY_KISS_FAIL = (short)183;
    public static final short STORY_VIEWED_SUCCESS = (short)184;
    public static final short STORY_VIEWED_FAIL = (short)185;
    public static final short STORY_CREATE_SUCCESS = (short)186;
    public static final short STORY_CREATE_FAIL = (short)187;
    public static final short STORY_CREATE_STARTED = (short)188;
    public static final short STORY_DELETED = (short)189;

    /**
     * The group codes run without gaps from 130 to 149, with USER_GROUP_STATE following at 150.
     */
    public static final short GROUP_CREATED_SUCCESS = (short)130;
    public static final short GROUP_CREATED_FAIL = (short)131;
    public static final short GROUP_POST_SUCCESS = (short)132;
    public static final short GROUP_POST_FAIL = (short)133;
    public static final short GROUP_EDITED_SUCCESS = (short)134;
    public static final short GROUP_EDITED_FAIL = (short)135;

    public static final short GROUP_ADD_MEMBERS_RESULT = (short)136;
    public static final short GROUP_SEND_INVITE_FAIL = (short)137;

    public static final short GROUP_KICKED = (short)138;
    public static final short GROUP_CLOSED = (short)139;

    public static final short GROUP_JOIN_SUCCESS = (short)140;
    public static final short GROUP_JOIN_ACCEPT_FAIL = (short)141;

    public static final short GROUP_INVITATION_ACCEPT_SUCCESS = (short)142;
    public static final short GROUP_INVITATION_ACCEPT_FAIL = (short)143;
    public static final short GROUP_INVITATION_REQUEST_NUMBER = (short)144;
    public static final short GROUP_JOIN_REQUEST_NUMBER = (short)145;
    public static final short CONVERSATION_REQUEST_NUMBER = (short)146;
    public static final short GROUP_CHANGE_IMAGE_SUCCESS = (short)147;
    public static final short GROUP_CHANNEL_ID_SUCCESS = (short)148;
    public static final short GROUP_CHANNEL_ID_FAIL = (short)149;

    public static final short HAS_NEW_VERSION = (short)110;
    public static final short HAS_NEW_VERSION_MUST_UPDATE = (short)111;

    public static final short LIVE_START_SUCCESS = (short)400;
    public static final short LIVE_START_FAIL = (short)401;
    public static final short LIVE_JOIN_SUCCESS = (short)402;
    public static final short LIVE_JOIN_FAIL = (short)403;
    public static final short LIVE_VIEW_SUCCESS = (short)404;
    public static final short LIVE_VIEW_FAIL = (short)405;
    public static final short LIVE_END_SUCCESS = (short)406;
    public static final short LIVE_END_FAIL = (short)407;
    public static final short LIVE_COUNTER = (short)408;
    public static final short MOPUB_INITIALIZED = (short)410;

    public static final short RADIO_PAUSE = (short)330;
    public static final short RADIO_PLAY = (short)331;
    public static final short RADIO_STOP = (short)332;

    public static final short USER_GROUP_STATE = (short)150;

    /**
     * Each status carries its own int starting at 1, which is not its ordinal. Valid has ordinal 0
     * but getValue 1, and Facebook has ordinal 7 but getValue 8. Code that turns an int back into
     * a status must match on getValue, because values()[n] would be off by one.
     */
    public enum LoginStatus
    {
        Valid(1),
        Failed(2),
        TimedLockout(3),
        Lockedout(4),
        InvalidParam(5),
        EmailNotVerified(6),
        Blocked(7),
        Facebook(8);

        /**
         * Set only by the constructor and never changed afterwards, since no method writes it, so
         * each constant keeps its number.
         */
        private int _value;

        LoginStatus(int Value) {
            this._value = Value;
        }

        public int getValue() {
            return _value;
        }

    }

    public static final short INVITE_USER_IMAGE = (short)121;

    public static final short FEED_ITEM_IS_LIKED = (short)122;

    public static final short LEADERBOARD_MEDIA_ID = (short)620;

    public static final short SKU_DETAILS = 630;

    /**
     * Fields a constructor does not set keep Java defaults: null for extraData, 0 for enumValue
     * and false for boolValue. A receiver cannot tell an explicit 0 or false from an absent value,
     * so the payload meaning of each code must be agreed between sender and reader.
     */
    private short event;
    private String extraData;
    /**
     * A plain int with no type link to LoginStatus, so any number is accepted.
     */
    private int enumValue;
    private boolean boolValue;

    /**
     * The parameter is a short, so an int literal such as new SystemEvent(5) does not compile;
     * callers pass one of the constants above or cast.
     */
    public SystemEvent(short event) {
        this.event = event;
    }

    /**
     * With both (short, String) and (short, int) overloads present, a null second argument
     * resolves to this one, since null cannot be an int.
     */
    public SystemEvent(short event, String extraData) {
        this.event = event;
        this.extraData = extraData;
    }

    public SystemEvent(short event, int enumValue) {
        this.event = event;
        this.enumValue = enumValue;
    }

    /**
     * This is the only constructor that sets boolValue, and it requires a string as well.
     */
    public SystemEvent(short event, String extraData, boolean boolValue) {
        this.event = event;
        this.extraData = extraData;
        this.boolValue = boolValue;
    }

    /**
     * Argument order tells the overloads apart: this one takes the int before the string, while
     * the boolean variant takes the string first.
     */
    public SystemEvent(short event, int enumValue, String extraData) {
        this.event = event;
        this.enumValue = enumValue;
        this.extraData = extraData;
    }

    public short getEvent() {
        return event;
    }

    /**
     * Changing the code after construction leaves the payload fields as they were, so a reused
     * instance can carry data from its earlier event.
     */
    public void setEvent(short event) {
        this.event = event;
    }

    public String getExtraData() {
        return extraData;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public int getEnumValue() {
        return enumValue;
    }

    public void setEnumValue(int enumValue) {
        this.enumValue = enumValue;
    }

    public boolean isBoolValue() {
        return boolValue;
    }

    public void setBoolValue(boolean boolValue) {
        this.boolValue = boolValue;
    }

    @Override
    public String toString() {
        // A null extraData prints as 'null' inside the quotes, for example SystemEvent{event=2,
        // extraData='null', enumValue=0, boolValue=false}, so the text cannot tell a null from the
        // string "null". The event prints as a decimal number even when the constant was written
        // in hex.
        return "SystemEvent{" +
                "event=" + event +
                ", extraData='" + extraData + '\'' +
                ", enumValue=" + enumValue +
                ", boolValue=" + boolValue +
                '}';
    }
}
