package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One notification of the notifications screen, parsed by Gson from
 * API/Notifications/GetNotifications: who did what (type) to which content of whose, with the
 * extra data the row and its target need. Notifications of the same kind on the same content
 * are folded into one row that also lists the other users (see merge).
 */
public class NotificationItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The notification types the screen treats specially, with their server codes.
     */
    public enum NotificationType {
        // The screen looks a type up as values()[type], so each constant stands at the ordinal
        // that equals its value; numbers the server does not send hold an unassigned constant.
        None(0),
        Lick(1),
        Comment(2),
        ViewMyProfile(3),
        Follow(4),
        LickMyVideo(5),
        LickMyStory(6),
        UploadDone(7),
        LickMyShare(8),
        CoComment(9),
        LickMyImage(10),
        CommentMyImage(11),
        TagInPost(12),
        TagInComment(13),
        ReplyToComment(14),
        ShareMyPost(15),
        announcement(16),
        GroupInvitation(17),
        GroupJoinRequest(18),
        GroupRemoved(19),
        GroupRequestAccepted(20),
        GroupClosed(21),
        Unassigned22(22),
        Unassigned23(23),
        Unassigned24(24),
        Unassigned25(25),
        Unassigned26(26),
        Unassigned27(27),
        Unassigned28(28),
        Unassigned29(29),
        friendsBirthday(30),
        yourBirthday(31),
        yourBirthdayReceivedWish(32),
        LikedMyComment(33),
        ReplyMyComment(34),
        LikedMyReply(35),
        TagInReply(36),
        CoReply(37),
        storyLikes(38),
        GroupJoined(39),
        GroupMessage(40),
        Unassigned41(41),
        Unassigned42(42),
        Unassigned43(43),
        Unassigned44(44),
        Unassigned45(45),
        Unassigned46(46),
        Unassigned47(47),
        Unassigned48(48),
        Unassigned49(49),
        Unassigned50(50),
        Unassigned51(51),
        Unassigned52(52),
        Unassigned53(53),
        Unassigned54(54),
        Unassigned55(55),
        Unassigned56(56),
        Unassigned57(57),
        Unassigned58(58),
        Unassigned59(59),
        Unassigned60(60),
        Unassigned61(61),
        Unassigned62(62),
        Unassigned63(63),
        Unassigned64(64),
        Unassigned65(65),
        Unassigned66(66),
        Unassigned67(67),
        Unassigned68(68),
        Unassigned69(69),
        Unassigned70(70),
        Unassigned71(71),
        Unassigned72(72),
        Unassigned73(73),
        Unassigned74(74),
        Unassigned75(75),
        Unassigned76(76),
        Unassigned77(77),
        Unassigned78(78),
        Unassigned79(79),
        Unassigned80(80),
        PremiumPost(81),
        PremiumVideo(82),
        LiveStream(83),
        CohostInvitation(84);

        private final int value;

        NotificationType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @SerializedName("type")
    private int type;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("username")
    private String userName;

    @SerializedName("picture_id")
    private String pictureId;

    @SerializedName("country_code")
    private String countryCode;

    @SerializedName("team_id")
    private String teamId;

    /**
     * The post (or stream, or profile view) the notification is about, and its owner.
     */
    @SerializedName("content_id")
    private String contentId;

    @SerializedName("owner_id")
    private String ownerUserId;

    @SerializedName("owner_username")
    private String ownerUserName;

    @SerializedName("comment_id")
    private String commentId;

    @SerializedName("story_id")
    private String storyId;

    @SerializedName("title")
    private String title;

    @SerializedName("content")
    private String content;

    @SerializedName("date")
    private String time;

    @SerializedName("is_unread")
    private boolean isUnread;

    @SerializedName("is_favorite")
    private boolean isFavorite;

    @SerializedName("is_cohost")
    private boolean isCohost;

    @SerializedName("is_paid_content")
    private boolean isPaidContent;

    @SerializedName("extra_data")
    private ExtraData xData;

    /**
     * The other users folded into this row, read by the same index: ids, names, pictures and
     * countries, and the names of the content owners.
     */
    @SerializedName("aggregated_user_ids")
    private List<String> aggregatedUserIds;

    @SerializedName("aggregated_user_names")
    private List<String> aggregatedUserNames;

    @SerializedName("aggregated_picture_ids")
    private List<String> aggregatePictureIds;

    @SerializedName("aggregated_country_codes")
    private List<String> aggregateCountryCodes;

    @SerializedName("aggregated_owner_user_names")
    private List<String> aggregatedOwnerUserNames;

    private List<UserLink> userLinks;

    /**
     * A "viewed your profile" row for one profile viewer.
     */
    public NotificationItem(ProfileItem viewer) {
        this.type = NotificationType.ViewMyProfile.getValue();
        this.userId = viewer.getUserId();
        this.userName = viewer.getNickname();
        this.pictureId = viewer.getPictureId();
        this.countryCode = viewer.getCountryCode();
        this.teamId = viewer.getTeamId();
        this.isFavorite = viewer.isFavorite();
    }

    /**
     * Whether a row of this type folds together with other rows on the same content: likes,
     * comments after the user's, comment likes, birthday rows and profile views.
     */
    public boolean isAggregatable() {
        return type == NotificationType.Lick.getValue()
                || type == NotificationType.LickMyImage.getValue()
                || type == NotificationType.CoComment.getValue()
                || type == NotificationType.LikedMyComment.getValue()
                || type == NotificationType.friendsBirthday.getValue()
                || type == NotificationType.yourBirthdayReceivedWish.getValue()
                || type == NotificationType.ViewMyProfile.getValue();
    }

    /**
     * Folds another row into this one: its user (and the users it folded) join the aggregated
     * lists, unless they are this row's user or already listed.
     */
    public void merge(NotificationItem other) {
        if (aggregatedUserIds == null) {
            aggregatedUserIds = new ArrayList<>();
        }
        aggregatedUserNames = filled(aggregatedUserNames);
        aggregatePictureIds = filled(aggregatePictureIds);
        aggregateCountryCodes = filled(aggregateCountryCodes);
        aggregatedOwnerUserNames = filled(aggregatedOwnerUserNames);
        addUser(other.userId, other.userName, other.pictureId, other.countryCode, other.ownerUserName);
        if (other.aggregatedUserIds != null) {
            for (int i = 0; i < other.aggregatedUserIds.size(); i++) {
                addUser(other.aggregatedUserIds.get(i), at(other.aggregatedUserNames, i),
                        at(other.aggregatePictureIds, i), at(other.aggregateCountryCodes, i),
                        at(other.aggregatedOwnerUserNames, i));
            }
        }
    }

    private void addUser(String id, String name, String picture, String country, String ownerName) {
        if (id == null || id.equals(userId) || aggregatedUserIds.contains(id)) {
            return;
        }
        aggregatedUserIds.add(id);
        aggregatedUserNames.add(name);
        aggregatePictureIds.add(picture);
        aggregateCountryCodes.add(country);
        aggregatedOwnerUserNames.add(ownerName);
    }

    private List<String> filled(List<String> list) {
        if (list != null) {
            return list;
        }
        List<String> result = new ArrayList<>();
        for (int i = 0; i < aggregatedUserIds.size(); i++) {
            result.add(null);
        }
        return result;
    }

    private static String at(List<String> list, int index) {
        return list != null && index < list.size() ? list.get(index) : null;
    }

    public boolean isAggregated() {
        return aggregatedUserIds != null && !aggregatedUserIds.isEmpty();
    }

    public int getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPictureId() {
        return pictureId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getTeamId() {
        return teamId;
    }

    public String getContentId() {
        return contentId;
    }

    public String getOwnerUserId() {
        return ownerUserId;
    }

    public String getOwnerUserName() {
        return ownerUserName;
    }

    public String getCommentId() {
        return commentId;
    }

    public String getStoryId() {
        return storyId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isUnread() {
        return isUnread;
    }

    public void setUnread(boolean unread) {
        isUnread = unread;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public boolean isCohost() {
        return isCohost;
    }

    public boolean isPaidContent() {
        return isPaidContent;
    }

    public ExtraData getxData() {
        return xData;
    }

    public List<String> getAggregatedUserIds() {
        return aggregatedUserIds;
    }

    public List<String> getAggregatedUserNames() {
        return aggregatedUserNames;
    }

    public List<String> getAggregatePictureIds() {
        return aggregatePictureIds;
    }

    public List<String> getAggregateCountryCodes() {
        return aggregateCountryCodes;
    }

    public List<String> getAggregatedOwnerUserNames() {
        return aggregatedOwnerUserNames;
    }

    public List<UserLink> getUserLinks() {
        return userLinks;
    }

    public void setUserLinks(List<UserLink> userLinks) {
        this.userLinks = userLinks;
    }

    @Override
    public String toString() {
        return "NotificationItem{type=" + type + ", userId='" + userId + "', contentId='" + contentId
                + "', time='" + time + "'}";
    }

    /**
     * What a row needs beyond the common fields: the content's picture (owner or parent owner,
     * rel folder, picture id, file postfix) and feed item type, the group of a group event, the
     * stream channel, a birthday or announcement's subtext, counter and image, and an
     * announcement's media type, data and link.
     */
    public static class ExtraData implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("content_pic_id")
        private String contentPicId;

        @SerializedName("rel")
        private String rel;

        @SerializedName("postfix")
        private String postfix;

        @SerializedName("parent_owner")
        private String parentOwner;

        @SerializedName("feed_item_type")
        private int feedItemType;

        @SerializedName("group_id")
        private String groupId;

        @SerializedName("group_name")
        private String groupName;

        @SerializedName("group_image")
        private String groupImage;

        @SerializedName("channel_id")
        private String channelId;

        @SerializedName("sub_text")
        private String subText;

        @SerializedName("counter")
        private int counter;

        @SerializedName("image_url")
        private String imageUrl;

        @SerializedName("media_type")
        private int mediaType;

        @SerializedName("data")
        private String data;

        @SerializedName("link_type")
        private int linkType;

        @SerializedName("link_data")
        private String linkData;

        public String getContentPicId() {
            return contentPicId;
        }

        public String getRel() {
            return rel;
        }

        public String getPostfix() {
            return postfix;
        }

        public String getParentOwner() {
            return parentOwner;
        }

        public int getFeedItemType() {
            return feedItemType;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getGroupName() {
            return groupName;
        }

        public String getGroupImage() {
            return groupImage;
        }

        public String getChannelId() {
            return channelId;
        }

        public String getSubText() {
            return subText;
        }

        public int getCounter() {
            return counter;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public int getMediaType() {
            return mediaType;
        }

        public String getData() {
            return data;
        }

        public int getLinkType() {
            return linkType;
        }

        public String getLinkData() {
            return linkData;
        }
    }
}
