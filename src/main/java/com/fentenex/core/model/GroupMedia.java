package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An image shared in a group chat (or the group's own image), stored under the group's folder by
 * its media id.
 */
public class GroupMedia implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("group_id")
    private String groupId;

    @SerializedName("media_id")
    private String mediaId;

    @SerializedName("type")
    private int type;

    @SerializedName("created")
    private String created;

    public GroupMedia(String groupId, String mediaId, int type, String created) {
        this.groupId = groupId;
        this.mediaId = mediaId;
        this.type = type;
        this.created = created;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getMediaId() {
        return mediaId;
    }
}
