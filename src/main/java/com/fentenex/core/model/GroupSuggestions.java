package com.fentenex.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggested groups: one page as posted by DataManager, or the growing list a screen keeps.
 */
public class GroupSuggestions {

    private List<GroupSuggestion> groupSuggestions;

    public GroupSuggestions() {
        this.groupSuggestions = new ArrayList<>();
    }

    public GroupSuggestions(List<GroupSuggestion> groupSuggestions) {
        this.groupSuggestions = groupSuggestions;
    }

    public List<GroupSuggestion> getGroupSuggestions() {
        return groupSuggestions;
    }

    /**
     * Appends a page to a list kept by a screen (one built with the no-argument constructor).
     */
    public void addAll(List<GroupSuggestion> suggestions) {
        groupSuggestions.addAll(suggestions);
    }
}
