package com.fentenex.core.model;

/**
 * The server's answer to a join request for a group. status is the reply's "data" value, 0 when
 * the request failed.
 */
public class GroupJoinAnswer {

    private String groupId;
    private int status;

    public GroupJoinAnswer(String groupId, int status) {
        this.groupId = groupId;
        this.status = status;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getStatus() {
        return status;
    }
}
