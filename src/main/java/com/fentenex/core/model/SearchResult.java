package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * One row of the search screen, made from a found profile, hashtag or group. type is what the
 * screen branches on: 0 profile, 1 hashtag (moment), 2 group, 3 team. The recent searches are
 * kept as Gson JSON in preferences; originalObj, the group suggestion of a group row, then comes
 * back as a Gson map.
 */
public class SearchResult {

    public static final int TYPE_PROFILE = 0;
    public static final int TYPE_HASHTAG = 1;
    public static final int TYPE_GROUP = 2;
    public static final int TYPE_TEAM = 3;

    @SerializedName("type")
    private int type;

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    @SerializedName("image_id")
    private String imageId;

    @SerializedName("team_id")
    private String teamId;

    @SerializedName("members_count")
    private int membersNum;

    @SerializedName("is_verified")
    private boolean isVerified;

    @SerializedName("is_influencer")
    private boolean isInfluencer;

    @SerializedName("original")
    private Object originalObj;

    /**
     * A profile; a profile of type 4 is a team.
     */
    public SearchResult(ProfileItem profile) {
        this.type = profile.getType() == 4 ? TYPE_TEAM : TYPE_PROFILE;
        this.id = profile.getUserId();
        this.name = profile.getNickname();
        this.imageId = profile.getPictureId();
        this.teamId = profile.getTeamId();
        this.isVerified = profile.isVerified();
        this.isInfluencer = profile.isInfluencer();
    }

    public SearchResult(HashtagItem hashtag) {
        this.type = TYPE_HASHTAG;
        this.name = hashtag.getName();
        this.imageId = hashtag.getSystemPictureUrlLarge();
    }

    public SearchResult(GroupSuggestion suggestion) {
        this.type = TYPE_GROUP;
        if (suggestion.getGroup() != null) {
            this.id = suggestion.getGroup().getGroupId();
            this.name = suggestion.getGroup().getGroupName();
            this.imageId = suggestion.getGroup().getImageUrl();
            this.membersNum = suggestion.getGroup().getMembersNum();
        }
        this.originalObj = suggestion;
    }

    public int getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageId() {
        return imageId;
    }

    public String getTeamId() {
        return teamId;
    }

    public int getMembersNum() {
        return membersNum;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public boolean isInfluencer() {
        return isInfluencer;
    }

    public Object getOriginalObj() {
        return originalObj;
    }
}
