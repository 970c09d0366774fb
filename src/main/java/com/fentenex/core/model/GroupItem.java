package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;

/**
 * A group chat: its name, description and image, the admin, the member count, the last message
 * and the user's state towards it. Parsed by Gson (a post's "group_info", a created group, a
 * group suggestion) or built from a push, and passed between the group screens as a Serializable
 * extra.
 */
public class GroupItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("group_id")
    private String groupId;

    /**
     * The user the item came with: the sender of the last message for a push, the poster for a
     * post's group.
     */
    @SerializedName("user_id")
    private String userId;

    @SerializedName("admin_id")
    private String groupAdminId;

    @SerializedName("unread_messages")
    private int unreadMessageNum;

    @SerializedName("members_count")
    private int membersNum;

    /**
     * The group image's media id, stored under the group's folder.
     */
    @SerializedName("image_id")
    private String imageUrl;

    @SerializedName("name")
    private String groupName;

    @SerializedName("description")
    private String groupDescription;

    @SerializedName("last_message")
    private String lastMessage;

    @SerializedName("created")
    private String created;

    @SerializedName("is_closed")
    private boolean isClosed;

    @SerializedName("admin")
    private ProfileItem groupAdmin;

    /**
     * The users chosen to be added when the group is created or members are invited.
     */
    @SerializedName("users")
    private HashSet<String> groupUserIdList;

    /**
     * The user's state towards the group: 0 not a member, 1 member, 2 join requested.
     */
    @SerializedName("join_state")
    private int joinState;

    @SerializedName("last_message_time")
    private String lastMessageTime;

    private List<UserLink> userLinks;

    public GroupItem(String groupId) {
        this.groupId = groupId;
    }

    public GroupItem(String groupId, String userId, String groupAdminId, int unreadMessageNum,
                     int membersNum, String imageUrl, String groupName, String groupDescription,
                     String lastMessage, String created, boolean isClosed, ProfileItem groupAdmin,
                     HashSet<String> groupUserIdList, List<UserLink> userLinks, String lastMessageTime) {
        this.groupId = groupId;
        this.userId = userId;
        this.groupAdminId = groupAdminId;
        this.unreadMessageNum = unreadMessageNum;
        this.membersNum = membersNum;
        this.imageUrl = imageUrl;
        this.groupName = groupName;
        this.groupDescription = groupDescription;
        this.lastMessage = lastMessage;
        this.created = created;
        this.isClosed = isClosed;
        this.groupAdmin = groupAdmin;
        this.groupUserIdList = groupUserIdList;
        this.userLinks = userLinks;
        this.lastMessageTime = lastMessageTime;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getUserId() {
        return userId;
    }

    public String getGroupAdminId() {
        return groupAdminId;
    }

    public ProfileItem getGroupAdmin() {
        return groupAdmin;
    }

    public void setUnreadMessageNum(int unreadMessageNum) {
        this.unreadMessageNum = unreadMessageNum;
    }

    public int getMembersNum() {
        return membersNum;
    }

    public void setMembersNum(int membersNum) {
        this.membersNum = membersNum;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getCreated() {
        return created;
    }

    public int getJoinState() {
        return joinState;
    }

    public void setJoinState(int joinState) {
        this.joinState = joinState;
    }

    public HashSet<String> getGroupUserIdList() {
        return groupUserIdList;
    }

    /**
     * The set is created on the first user chosen.
     */
    public void addUserId(String userId) {
        if (groupUserIdList == null) {
            groupUserIdList = new HashSet<>();
        }
        groupUserIdList.add(userId);
    }

    public void removeUserId(String userId) {
        if (groupUserIdList != null) {
            groupUserIdList.remove(userId);
        }
    }

    public List<UserLink> getUserLinks() {
        return userLinks;
    }

    public void setUserLinks(List<UserLink> userLinks) {
        this.userLinks = userLinks;
    }
}
