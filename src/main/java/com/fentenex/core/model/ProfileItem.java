package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A user (or team) as lists show it: id, nickname, picture, country and city, team, counts and
 * the viewer's relation to them. Parsed by Gson from every profiles list (the keys of the server's
 * profile objects, which the "@" suggestions also read as JSON), built from the other models that
 * name a user, and passed to the profile screens as the Serializable "Profile" extra. Identity is
 * the user id alone (see equals/hashCode), so lists can drop a user by a freshly built item.
 */
public class ProfileItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("nick_name")
    private String nickname;

    @SerializedName("picture_id")
    private String pictureId;

    @SerializedName("country")
    private String countryCode;

    @SerializedName("city")
    private String cityName;

    @SerializedName("team_id")
    private String teamId;

    @SerializedName("gender")
    private short gender;

    @SerializedName("online_status")
    private short onlineStatus;

    @SerializedName("mobile_status")
    private short mobileStatus;

    @SerializedName("age")
    private int age;

    @SerializedName("is_favorite")
    private boolean isFavorite;

    @SerializedName("is_blocked")
    private boolean isBlocked;

    @SerializedName("is_verified")
    private boolean isVerified;

    @SerializedName("is_influencer")
    private boolean isInfluencer;

    @SerializedName("distance")
    private String distance;

    /**
     * 1 and 2 players, 4 team, 5 the invite cell of the people grid.
     */
    @SerializedName("user_type")
    private int type;

    @SerializedName("agora_id")
    private int agoraId;

    @SerializedName("last_profile_view")
    private String lastProfileView;

    @SerializedName("posts_count")
    private int posts;

    @SerializedName("followers_count")
    private int followers;

    @SerializedName("followings_count")
    private int following;

    @SerializedName("badges")
    private int[] badges;

    /**
     * Why a profile is suggested: 1 to 9 pick a fixed text on the card; 7 shows reasonText.
     */
    @SerializedName("reason_type")
    private int reasonType;

    @SerializedName("reason_text")
    private String reasonText;

    /**
     * Chosen in a pick list (group invitation).
     */
    private boolean isChecked;

    public ProfileItem() {
    }

    public ProfileItem(String userId) {
        this.userId = userId;
    }

    public ProfileItem(String userId, String pictureId, String nickname, String teamId) {
        this.userId = userId;
        this.pictureId = pictureId;
        this.nickname = nickname;
        this.teamId = teamId;
    }

    public ProfileItem(String nickname, String userId, String pictureId, String countryCode, String cityName) {
        this.nickname = nickname;
        this.userId = userId;
        this.pictureId = pictureId;
        this.countryCode = countryCode;
        this.cityName = cityName;
    }

    public ProfileItem(String userId, String nickname, String pictureId, short gender, short onlineStatus,
                       short mobileStatus, int age, String cityName, String countryCode, boolean isFavorite,
                       boolean isBlocked, boolean isVerified, boolean isInfluencer, boolean isChecked,
                       String distance, int type, int agoraId, String lastProfileView, int posts,
                       int followers, int following, int[] badges) {
        this.userId = userId;
        this.nickname = nickname;
        this.pictureId = pictureId;
        this.gender = gender;
        this.onlineStatus = onlineStatus;
        this.mobileStatus = mobileStatus;
        this.age = age;
        this.cityName = cityName;
        this.countryCode = countryCode;
        this.isFavorite = isFavorite;
        this.isBlocked = isBlocked;
        this.isVerified = isVerified;
        this.isInfluencer = isInfluencer;
        this.isChecked = isChecked;
        this.distance = distance;
        this.type = type;
        this.agoraId = agoraId;
        this.lastProfileView = lastProfileView;
        this.posts = posts;
        this.followers = followers;
        this.following = following;
        this.badges = badges;
    }

    /**
     * The other user of a one-to-one conversation.
     */
    public ProfileItem(ConversationItem conversation) {
        this(conversation.getFromUserNickname(), conversation.getFromUserId(),
                conversation.getFromUserPictureId(), conversation.getCountryCode(), null);
        this.teamId = conversation.getTeamId();
        this.isFavorite = conversation.isFavorite();
    }

    /**
     * The author of a comment.
     */
    public ProfileItem(Comment comment) {
        this(comment.getUserName(), comment.getUserId(), comment.getPictureId(), comment.getCountryCode(), null);
        this.teamId = comment.getTeamId();
        this.isVerified = comment.isVerified();
        this.isInfluencer = comment.isInfluencer();
    }

    /**
     * The user a notification is from.
     */
    public ProfileItem(NotificationItem notification) {
        this(notification.getUserName(), notification.getUserId(), notification.getPictureId(),
                notification.getCountryCode(), null);
        this.teamId = notification.getTeamId();
        this.isFavorite = notification.isFavorite();
    }

    /**
     * The author of a post.
     */
    public ProfileItem(FeedItem feedItem) {
        this(feedItem.getUserName(), feedItem.getUserId(), feedItem.getPictureId(), feedItem.getCountryCode(), null);
        this.teamId = feedItem.getTeamId();
        this.isFavorite = feedItem.isFavorite();
        this.isVerified = feedItem.isVerified();
        this.isInfluencer = feedItem.isInfluencer();
        this.type = feedItem.getProfileType();
        this.badges = feedItem.getBadges();
    }

    public ProfileItem(ProfileExtended profile) {
        this(profile.getNickname(), profile.getUserId(), profile.getPictureId(), profile.getCountryCode(),
                profile.getCityName());
        this.teamId = profile.getTeamId();
        this.gender = (short) profile.getGender();
        this.onlineStatus = (short) profile.getOnlineStatus();
        this.mobileStatus = (short) profile.getMobileStatus();
        this.age = profile.getAge();
        this.isFavorite = profile.isFavorite();
        this.isBlocked = profile.isBlocked();
        this.isVerified = profile.isVerified();
        this.isInfluencer = profile.isInfluencer();
        this.type = profile.getType();
        this.posts = profile.getPostCount();
        this.followers = profile.getFollowersCount();
        this.following = profile.getFollowingCount();
        this.badges = profile.getBadges();
    }

    /**
     * A found profile or team: the result's id, name and image are the user id, nickname and
     * picture; a team result gives a team (type 4).
     */
    public ProfileItem(SearchResult result) {
        this.userId = result.getId();
        this.nickname = result.getName();
        this.pictureId = result.getImageId();
        this.teamId = result.getTeamId();
        this.isVerified = result.isVerified();
        this.isInfluencer = result.isInfluencer();
        this.type = result.getType() == SearchResult.TYPE_TEAM ? 4 : 0;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getPictureId() {
        return pictureId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCityName() {
        return cityName;
    }

    public String getTeamId() {
        return teamId;
    }

    public short getGender() {
        return gender;
    }

    public short getOnlineStatus() {
        return onlineStatus;
    }

    public short getMobileStatus() {
        return mobileStatus;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public boolean isBlocked() {
        return isBlocked;
    }

    public void setBlocked(boolean blocked) {
        isBlocked = blocked;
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

    public String getDistance() {
        return distance;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getAgoraId() {
        return agoraId;
    }

    public void setAgoraId(int agoraId) {
        this.agoraId = agoraId;
    }

    public String getLastProfileView() {
        return lastProfileView;
    }

    public int getPosts() {
        return posts;
    }

    public int getFollowers() {
        return followers;
    }

    public int getFollowing() {
        return following;
    }

    public int[] getBadges() {
        return badges;
    }

    public int getReasonType() {
        return reasonType;
    }

    public String getReasonText() {
        return reasonText;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    /**
     * Uses userId alone, matching equals.
     */
    @Override
    public int hashCode() {
        return userId != null ? userId.hashCode() : 0;
    }

    /**
     * Two items are the same user when their user ids are equal (two null ids count as equal).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProfileItem other = (ProfileItem) o;
        return userId != null ? userId.equals(other.userId) : other.userId == null;
    }

    @Override
    public String toString() {
        return "ProfileItem{userId='" + userId + "', nickname='" + nickname + "', type=" + type + '}';
    }
}
