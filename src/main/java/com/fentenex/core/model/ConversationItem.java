package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A one-to-one conversation (or the conversation part of a group chat) as the conversation list
 * shows it: the other user, the last message and its time, the unread count and the user's
 * settings for it (favourite, heart state, push notifications). Parsed by Gson and passed to the
 * chat screens as a Serializable extra. Identity is the id alone (see equals/hashCode), so a
 * conversation that comes again in a later page is kept once.
 */
public class ConversationItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;

    @SerializedName("last_updated")
    private String lastUpdated;

    @SerializedName("last_message")
    private String lastMessage;

    @SerializedName("from_user_id")
    private String fromUserId;

    @SerializedName("from_user_picture_id")
    private String fromUserPictureId;

    @SerializedName("from_user_nickname")
    private String fromUserNickname;

    @SerializedName("country_code")
    private String countryCode;

    @SerializedName("unread_messages")
    private int unreadMessageNum;

    @SerializedName("is_favorite")
    private boolean isFavorite;

    @SerializedName("team_id")
    private String teamId;

    @SerializedName("box_type")
    private String boxType;

    /**
     * Heart state of the conversation: 0 none, 1 one side sent a heart, 2 both did.
     */
    @SerializedName("heart_type")
    private int likeState;

    @SerializedName("is_read")
    private boolean isRead;

    /**
     * Push notifications are on unless the user muted the conversation.
     */
    @SerializedName("send_push_notification")
    private boolean isPushEnabled = true;

    private List<UserLink> userLinks;

    public ConversationItem() {
    }

    public ConversationItem(String id, String lastUpdated, String lastMessage, String fromUserId,
                            String fromUserPictureId, String fromUserNickname, String countryCode,
                            int unreadMessageNum, boolean isFavorite, String teamId, String boxType) {
        this.id = id;
        this.lastUpdated = lastUpdated;
        this.lastMessage = lastMessage;
        this.fromUserId = fromUserId;
        this.fromUserPictureId = fromUserPictureId;
        this.fromUserNickname = fromUserNickname;
        this.countryCode = countryCode;
        this.unreadMessageNum = unreadMessageNum;
        this.isFavorite = isFavorite;
        this.teamId = teamId;
        this.boxType = boxType;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public String getFromUserPictureId() {
        return fromUserPictureId;
    }

    public void setFromUserPictureId(String fromUserPictureId) {
        this.fromUserPictureId = fromUserPictureId;
    }

    public String getFromUserNickname() {
        return fromUserNickname;
    }

    public void setFromUserNickname(String fromUserNickname) {
        this.fromUserNickname = fromUserNickname;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public int getUnreadMessageNum() {
        return unreadMessageNum;
    }

    public void setUnreadMessageNum(int unreadMessageNum) {
        this.unreadMessageNum = unreadMessageNum;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public String getTeamId() {
        return teamId;
    }

    public int getLikeState() {
        return likeState;
    }

    public void setLikeState(int likeState) {
        this.likeState = likeState;
    }

    public void setRead(boolean read) {
        isRead = read;
    }

    public boolean isPushEnabled() {
        return isPushEnabled;
    }

    public void setPushEnabled(boolean pushEnabled) {
        isPushEnabled = pushEnabled;
    }

    public List<UserLink> getUserLinks() {
        return userLinks;
    }

    public void setUserLinks(List<UserLink> userLinks) {
        this.userLinks = userLinks;
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConversationItem other = (ConversationItem) o;
        return id != null ? id.equals(other.id) : other.id == null;
    }
}
