package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of profiles: one page as posted by DataManager (filter tells which request it answers,
 * for example 2 followers and followings, 11 suggestions, 12 group members, 15 profile viewers,
 * 16 story viewers, 18 likes), or the list a screen keeps and passes on as a Serializable extra.
 * Profiles are kept once each, by user id.
 */
public class Profiles implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("profiles")
    private List<ProfileItem> profiles;

    /**
     * The time to page back from (event viewers).
     */
    @SerializedName("timestamp")
    private String timestamp;

    private boolean isPaged;
    private boolean isSearch;

    /**
     * The page value the request passed: the page number for paged lists such as the
     * suggestions, the page count (or page size) for others.
     */
    private int pages;
    private int totalProfilesNum;
    private short filter;

    /**
     * How many more users a group can take (group invitations).
     */
    private int availableCounter;

    public Profiles() {
        this.profiles = new ArrayList<>();
    }

    public Profiles(List<ProfileItem> profiles, boolean isPaged, boolean isSearch, int pages,
                    int totalProfilesNum, short filter) {
        this.profiles = profiles;
        this.isPaged = isPaged;
        this.isSearch = isSearch;
        this.pages = pages;
        this.totalProfilesNum = totalProfilesNum;
        this.filter = filter;
    }

    /**
     * Adds the profiles that are not in the list yet, at the top (in their order) or at the end.
     */
    public void addProfileItems(List<ProfileItem> items, boolean atTop) {
        if (items == null) {
            return;
        }
        int top = 0;
        for (ProfileItem item : items) {
            if (item != null && !profiles.contains(item)) {
                profiles.add(atTop ? top++ : profiles.size(), item);
            }
        }
    }

    public void addProfileItem(ProfileItem item, boolean atTop) {
        if (item != null && !profiles.contains(item)) {
            profiles.add(atTop ? 0 : profiles.size(), item);
        }
    }

    public void removeProfileItem(ProfileItem item) {
        profiles.remove(item);
    }

    /**
     * When the last (oldest) listed viewer viewed the profile, which the next page of viewers is
     * asked for from; null for an empty list.
     */
    public String getLastProfileView() {
        return profiles != null && !profiles.isEmpty() && profiles.get(profiles.size() - 1) != null
                ? profiles.get(profiles.size() - 1).getLastProfileView() : null;
    }

    public List<ProfileItem> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<ProfileItem> profiles) {
        this.profiles = profiles;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isPaged() {
        return isPaged;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    /**
     * The same page value as getPages, read where it is a page number.
     */
    public int getPageNumber() {
        return pages;
    }

    public void setTotalProfilesNum(int totalProfilesNum) {
        this.totalProfilesNum = totalProfilesNum;
    }

    public short getFilter() {
        return filter;
    }

    public int getAvailableCounter() {
        return availableCounter;
    }

    public void setAvailableCounter(int availableCounter) {
        this.availableCounter = availableCounter;
    }
}
