package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A request of a user to join a group (or an invitation to one), parsed by Gson from the group
 * requests APIs: the group, the requesting profile with its team, and image ids of that user's
 * pictures shown with the request.
 */
public class GroupRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("group")
    private GroupItem group;

    @SerializedName("profile")
    private ProfileItem profile;

    @SerializedName("team_id")
    private String teamId;

    @SerializedName("extra_images")
    private List<String> xtraImages;

    public GroupItem getGroup() {
        return group;
    }

    public ProfileItem getProfile() {
        return profile;
    }

    public String getTeamId() {
        return teamId;
    }

    public List<String> getXtraImages() {
        return xtraImages;
    }
}
