package com.fentenex.core.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of full profiles as posted by DataManager (suggestions, teams, players) with its paging
 * data; filter tells which request it answers (11 first-time suggestions, 17 players, 19 teams).
 * The suggestion screens also keep it as their list, with label rows heading each section.
 */
public class ProfileExtendedList implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ProfileExtended> profiles;
    private boolean isPaged;
    private boolean isSearch;
    private int pageNumber;
    private int totalResults;
    private short filter;

    public ProfileExtendedList(List<ProfileExtended> profiles, boolean isPaged, boolean isSearch,
                               int pageNumber, int totalResults, short filter) {
        this.profiles = profiles;
        this.isPaged = isPaged;
        this.isSearch = isSearch;
        this.pageNumber = pageNumber;
        this.totalResults = totalResults;
        this.filter = filter;
    }

    /**
     * Adds profiles that are not in the list yet (by user id), at the top or at the end.
     */
    public void addProfileItems(List<ProfileExtended> items, boolean atTop) {
        if (profiles == null) {
            profiles = new ArrayList<>();
        }
        if (items == null) {
            return;
        }
        int top = 0;
        for (ProfileExtended item : items) {
            if (item != null && indexOf(item.getUserId()) < 0) {
                profiles.add(atTop ? top++ : profiles.size(), item);
            }
        }
    }

    /**
     * Puts a label row before each run of profiles of the same section (relevance type); rows
     * without a section get no label. Old labels are dropped first, so calling it twice gives the
     * same list.
     */
    public void addSuggestedLabels() {
        removeLabels();
        if (profiles == null) {
            return;
        }
        List<ProfileExtended> labelled = new ArrayList<>();
        int section = 0;
        for (ProfileExtended profile : profiles) {
            int reason = profile != null ? profile.getRelevanceReasonType() : 0;
            if (reason != 0 && reason != section) {
                labelled.add(ProfileExtended.label(reason));
            }
            section = reason;
            labelled.add(profile);
        }
        profiles = labelled;
    }

    public void removeLabels() {
        if (profiles == null) {
            return;
        }
        for (int i = profiles.size() - 1; i >= 0; i--) {
            if (profiles.get(i) != null && profiles.get(i).isLabel()) {
                profiles.remove(i);
            }
        }
    }

    private int indexOf(String userId) {
        for (int i = 0; i < profiles.size(); i++) {
            ProfileExtended profile = profiles.get(i);
            if (profile != null && !profile.isLabel() && userId != null && userId.equals(profile.getUserId())) {
                return i;
            }
        }
        return -1;
    }

    public List<ProfileExtended> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<ProfileExtended> profiles) {
        this.profiles = profiles;
    }

    public boolean isPaged() {
        return isPaged;
    }

    public short getFilter() {
        return filter;
    }
}
