package com.fentenex.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the search screen: one page of found profiles, hashtags or groups as posted by
 * DataManager (with its page number), the list the screen shows, or the recent searches.
 */
public class SearchResults {

    private List<SearchResult> searchResults;
    private int pageNum;

    public SearchResults() {
        this.searchResults = new ArrayList<>();
    }

    public SearchResults(List<SearchResult> searchResults) {
        this.searchResults = searchResults;
    }

    public void addProfiles(List<ProfileItem> profiles) {
        for (ProfileItem profile : profiles) {
            searchResults.add(new SearchResult(profile));
        }
    }

    public void addMoments(List<HashtagItem> moments) {
        for (HashtagItem moment : moments) {
            searchResults.add(new SearchResult(moment));
        }
    }

    public void addGroups(List<GroupSuggestion> groups) {
        for (GroupSuggestion group : groups) {
            searchResults.add(new SearchResult(group));
        }
    }

    public void addResults(List<SearchResult> results) {
        searchResults.addAll(results);
    }

    /**
     * Records an opened result in the recent list: an earlier row of the same type and id (name
     * for hashtags) is removed first, so each result is listed once, at the top or at the end.
     */
    public void addResult(SearchResult result, boolean atTop) {
        for (int i = searchResults.size() - 1; i >= 0; i--) {
            SearchResult known = searchResults.get(i);
            if (known != null && known.getType() == result.getType() && same(known, result)) {
                searchResults.remove(i);
            }
        }
        if (atTop) {
            searchResults.add(0, result);
        } else {
            searchResults.add(result);
        }
    }

    private static boolean same(SearchResult a, SearchResult b) {
        String keyA = a.getType() == SearchResult.TYPE_HASHTAG ? a.getName() : a.getId();
        String keyB = b.getType() == SearchResult.TYPE_HASHTAG ? b.getName() : b.getId();
        return keyA != null && keyA.equals(keyB);
    }

    public List<SearchResult> getSearchResults() {
        return searchResults;
    }

    public void setSearchResults(List<SearchResult> searchResults) {
        this.searchResults = searchResults;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }
}
