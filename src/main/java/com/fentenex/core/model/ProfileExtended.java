package com.fentenex.core.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

/**
 * A full profile: what the profile screens show and the profile editor sends back (personal
 * details, location, team, player details, social accounts, counts, albums) and the viewer's
 * relation to the user. Parsed by Gson from API/profiles/GetFullDetails, the teams and players
 * lists and the follow reply, and passed between screens as a Serializable extra. A screen
 * opened from a list item starts from the item's few fields until the full profile arrives.
 */
public class ProfileExtended implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("nick_name")
    private String nickname;

    @SerializedName("picture_id")
    private String pictureId;

    @SerializedName("image_url")
    private String imageUrl;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    @SerializedName("email")
    private String email;

    @SerializedName("about")
    private String about;

    /**
     * 0 unset, 1 male, 2 female.
     */
    @SerializedName("gender")
    private int gender;

    @SerializedName("age")
    private int age;

    @SerializedName("birthdate")
    private String birthdayDate;

    @SerializedName("joined_date")
    private String joinedDate;

    @SerializedName("last_seen")
    private String lastSeen;

    @SerializedName("country")
    private String countryCode;

    @SerializedName("state")
    private String state;

    @SerializedName("city_id")
    private String cityId;

    @SerializedName("city")
    private String cityName;

    @SerializedName("team_id")
    private String teamId;

    @SerializedName("team_color")
    private String teamColor;

    /**
     * 1 and 2 players, 4 team; 7 and 10 to 15 are section types of the suggestion lists.
     */
    @SerializedName("user_type")
    private int type;

    @SerializedName("relevance_reason_type")
    private int relevanceReasonType;

    @SerializedName("jersey")
    private String jersey;

    @SerializedName("position")
    private String position;

    @SerializedName("height")
    private int height;

    @SerializedName("weight")
    private int weight;

    @SerializedName("stats_url")
    private String statsUrl;

    @SerializedName("external_key")
    private String externalKey;

    @SerializedName("website")
    private String website;

    @SerializedName("facebook_account")
    private String facebookAccount;

    @SerializedName("instagram_account")
    private String instagramAccount;

    @SerializedName("twitter_account")
    private String twitterAccount;

    @SerializedName("online_status")
    private int onlineStatus;

    @SerializedName("mobile_status")
    private int mobileStatus;

    @SerializedName("followers_count")
    private int followersCount;

    @SerializedName("followings_count")
    private int followingCount;

    @SerializedName("posts_count")
    private int postCount;

    @SerializedName("is_favorite")
    private boolean isFavorite;

    @SerializedName("is_blocked")
    private boolean isBlocked;

    @SerializedName("is_verified")
    private boolean isVerified;

    @SerializedName("is_influencer")
    private boolean isInfluencer;

    @SerializedName("badges")
    private int[] badges;

    @SerializedName("albums")
    private Albums albums;

    /**
     * A section label row of a suggestion list (see ProfileExtendedList.addSuggestedLabels).
     */
    private boolean isLabel;

    public ProfileExtended() {
    }

    public ProfileExtended(ProfileItem item) {
        this.userId = item.getUserId();
        this.nickname = item.getNickname();
        this.pictureId = item.getPictureId();
        this.countryCode = item.getCountryCode();
        this.cityName = item.getCityName();
        this.teamId = item.getTeamId();
        this.gender = item.getGender();
        this.age = item.getAge();
        this.type = item.getType();
        this.onlineStatus = item.getOnlineStatus();
        this.mobileStatus = item.getMobileStatus();
        this.postCount = item.getPosts();
        this.followersCount = item.getFollowers();
        this.followingCount = item.getFollowing();
        this.isFavorite = item.isFavorite();
        this.isBlocked = item.isBlocked();
        this.isVerified = item.isVerified();
        this.isInfluencer = item.isInfluencer();
        this.badges = item.getBadges();
    }

    /**
     * The author of a post.
     */
    public ProfileExtended(FeedItem item) {
        this.userId = item.getUserId();
        this.nickname = item.getUserName();
        this.pictureId = item.getPictureId();
        this.countryCode = item.getCountryCode();
        this.teamId = item.getTeamId();
        this.type = item.getProfileType();
        this.isFavorite = item.isFavorite();
        this.isVerified = item.isVerified();
        this.isInfluencer = item.isInfluencer();
        this.badges = item.getBadges();
    }

    /**
     * A label row for the section of relevance type sectionType. Its user id names it as an
     * explanation row ("explanationId..."), which the screens never follow.
     */
    static ProfileExtended label(int sectionType) {
        ProfileExtended label = new ProfileExtended();
        label.userId = "explanationId" + sectionType;
        label.type = sectionType;
        label.isLabel = true;
        return label;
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

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAbout() {
        return about;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getAge() {
        return age;
    }

    public String getBirthdayDate() {
        return birthdayDate;
    }

    public void setBirthdayDate(String birthdayDate) {
        this.birthdayDate = birthdayDate;
    }

    public String getJoinedDate() {
        return joinedDate;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public String getCountryCode() {
        return countryCode;
    }

    /**
     * The country code in lower case ("" when there is none), as country names are looked up.
     */
    public String getCountryCodeLower() {
        return TextUtils.isEmpty(countryCode) ? "" : countryCode.toLowerCase(Locale.ROOT);
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getTeamColor() {
        return teamColor;
    }

    public void setTeamColor(String teamColor) {
        this.teamColor = teamColor;
    }

    public int getType() {
        return type;
    }

    /**
     * The section a suggested profile belongs to; 0 for a label row.
     */
    public int getRelevanceReasonType() {
        return isLabel ? 0 : relevanceReasonType;
    }

    boolean isLabel() {
        return isLabel;
    }

    public String getJersey() {
        return jersey;
    }

    public String getPosition() {
        return position;
    }

    public int getHeight() {
        return height;
    }

    public int getWeight() {
        return weight;
    }

    public String getStatsUrl() {
        return statsUrl;
    }

    public String getExternalKey() {
        return externalKey;
    }

    public String getWebsite() {
        return website;
    }

    public String getFacebookAccount() {
        return facebookAccount;
    }

    public String getInstagramAccount() {
        return instagramAccount;
    }

    public String getTwitterAccount() {
        return twitterAccount;
    }

    public int getOnlineStatus() {
        return onlineStatus;
    }

    public int getMobileStatus() {
        return mobileStatus;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public void setFollowersCount(int followersCount) {
        this.followersCount = followersCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public int getPostCount() {
        return postCount;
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

    public boolean isInfluencer() {
        return isInfluencer;
    }

    public int[] getBadges() {
        return badges;
    }

    public Albums getAlbums() {
        return albums;
    }

    /**
     * The user's two albums: profile pictures and pictures posted to the feed.
     */
    public static class Albums implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("profile_album")
        private Album profileAlbum;

        @SerializedName("feed_album")
        private Album feedAlbum;

        public Album getProfileAlbum() {
            return profileAlbum;
        }

        public Album getFeedAlbum() {
            return feedAlbum;
        }
    }
}
