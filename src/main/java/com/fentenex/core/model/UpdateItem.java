/*
 * Carries one polling response mapped by Gson: unread counts for several inboxes and
 * notifications, an optional current match, an optional list of matches, profile permissions, and
 * the delay before the next poll. The no-argument constructor lets Gson create the object, and the
 * two other constructors fill the counts and match data while leaving the remaining fields null.
 * The only logic is the lower bound applied in getNextInterval; everything else is stored and
 * returned as is. equals, hashCode and toString cover all eight fields.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UpdateItem {

    /**
     * Stored exactly as received from "next_interval_sec", whose key names it in seconds; callers
     * read it through getNextInterval, which raises it to at least 5.
     */
    @SuppressWarnings("unused")
    @SerializedName("next_interval_sec")
    private int nextInterval;
    @SuppressWarnings("unused")
    @SerializedName("unread_conversations")
    private int unreadInbox;
    @SuppressWarnings("unused")
    @SerializedName("unread_group_conversations")
    private int unreadGroupInbox;
    @SuppressWarnings("unused")
    @SerializedName("unread_other_conversations")
    private int unreadOther;
    @SuppressWarnings("unused")
    @SerializedName("new_notifications")
    private int unreadNotifications;
    @SuppressWarnings("unused")
    @SerializedName("match")
    private Match match;
    @SuppressWarnings("unused")
    @SerializedName("match_list")
    private List<Match> matchList;
    @SuppressWarnings("unused")
    @SerializedName("profile_permissions")
    private ProfilePermission profilePermission;

    public UpdateItem() {
    }

    /**
     * Leaves matchList and profilePermission null.
     */
    public UpdateItem(int nextInterval, int unreadInbox, int unreadGroupInbox, int unreadOther, int unreadNotifications, Match match) {
        this.nextInterval = nextInterval;
        this.unreadInbox = unreadInbox;
        this.unreadGroupInbox = unreadGroupInbox;
        this.unreadOther = unreadOther;
        this.unreadNotifications = unreadNotifications;
        this.match = match;
    }

    /**
     * profilePermission is still null afterwards; it is set only by Gson or by
     * setProfilePermission.
     */
    public UpdateItem(int nextInterval, int unreadInbox, int unreadGroupInbox, int unreadOther, int unreadNotifications, Match match, List<Match> matchList) {
        this.nextInterval = nextInterval;
        this.unreadInbox = unreadInbox;
        this.unreadGroupInbox = unreadGroupInbox;
        this.unreadOther = unreadOther;
        this.unreadNotifications = unreadNotifications;
        this.match = match;
        this.matchList = matchList;
    }

    /**
     * Never returns less than 5: a missing or zero value gives 5, 3 gives 5, a negative value
     * gives 5, and 30 stays 30.
     */
    public int getNextInterval() {
        return Math.max(nextInterval, 5);
    }

    public void setNextInterval(int nextInterval) {
        this.nextInterval = nextInterval;
    }

    public int getUnreadInbox() {
        return unreadInbox;
    }

    public void setUnreadInbox(int unreadInbox) {
        this.unreadInbox = unreadInbox;
    }

    public int getUnreadNotifications() {
        return unreadNotifications;
    }

    public void setUnreadNotifications(int unreadNotifications) {
        this.unreadNotifications = unreadNotifications;
    }

    public int getUnreadOther() {
        return unreadOther;
    }

    public void setUnreadOther(int unreadOther) {
        this.unreadOther = unreadOther;
    }

    public int getUnreadGroupInbox() {
        return unreadGroupInbox;
    }

    public void setUnreadGroupInbox(int unreadGroupInbox) {
        this.unreadGroupInbox = unreadGroupInbox;
    }

    public Match getMatch() {
        return match;
    }

    public void setMatch(Match match) {
        this.match = match;
    }

    public List<Match> getMatchList() {
        return matchList;
    }

    public void setMatchList(List<Match> matchList) {
        this.matchList = matchList;
    }

    public ProfilePermission getProfilePermission() {
        return profilePermission;
    }

    public void setProfilePermission(ProfilePermission profilePermission) {
        this.profilePermission = profilePermission;
    }

    /**
     * Compares the raw nextInterval, not the clamped value, so items holding 0 and 3 are unequal
     * even though both report 5; match, matchList and profilePermission rely on their own equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UpdateItem that = (UpdateItem) o;

        if (nextInterval != that.nextInterval) return false;
        if (unreadInbox != that.unreadInbox) return false;
        if (unreadGroupInbox != that.unreadGroupInbox) return false;
        if (unreadOther != that.unreadOther) return false;
        if (unreadNotifications != that.unreadNotifications) return false;
        if (match != null ? !match.equals(that.match) : that.match != null) return false;
        if (matchList != null ? !matchList.equals(that.matchList) : that.matchList != null)
            return false;
        return profilePermission != null ? profilePermission.equals(that.profilePermission) : that.profilePermission == null;

    }

    /**
     * Multiply-by-31 fold over the same eight fields that equals checks, with 0 for null
     * references, so equal items hash alike.
     */
    @Override
    public int hashCode() {
        int result = nextInterval;
        result = 31 * result + unreadInbox;
        result = 31 * result + unreadGroupInbox;
        result = 31 * result + unreadOther;
        result = 31 * result + unreadNotifications;
        result = 31 * result + (match != null ? match.hashCode() : 0);
        result = 31 * result + (matchList != null ? matchList.hashCode() : 0);
        result = 31 * result + (profilePermission != null ? profilePermission.hashCode() : 0);
        return result;
    }

    /**
     * Shows the raw nextInterval, not the value getNextInterval returns.
     */
    @Override
    public String toString() {
        return "UpdateItem{" +
                "nextInterval=" + nextInterval +
                ", unreadInbox=" + unreadInbox +
                ", unreadGroupInbox=" + unreadGroupInbox +
                ", unreadOther=" + unreadOther +
                ", unreadNotifications=" + unreadNotifications +
                ", match=" + match +
                ", matchList=" + matchList +
                ", profilePermission=" + profilePermission +
                '}';
    }
}
