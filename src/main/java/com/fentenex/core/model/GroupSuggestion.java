package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A group suggested to the user (or found by search), with the user's state towards it, passed to
 * the group join screen as a Serializable extra.
 */
public class GroupSuggestion implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("group")
    private GroupItem group;

    /**
     * The user's state towards the group as the join screen uses it: 0 may join, 1 member (the
     * chat can be opened), 2 group full.
     */
    @SerializedName("my_user_state")
    private int myUserState;

    public GroupItem getGroup() {
        return group;
    }

    public int getMyUserState() {
        return myUserState;
    }

    public void setMyUserState(int myUserState) {
        this.myUserState = myUserState;
    }
}
