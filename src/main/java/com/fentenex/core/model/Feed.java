package com.fentenex.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of feed items with its paging state: one page as posted by DataManager, or the list a
 * feed screen keeps and merges pages into. feedType says which feed it belongs to (1 home,
 * 2 discover, 3 moments, 4 around me, 5 a user's posts, 6 premium, 7 featured), mFilter the feed
 * filter or discover type asked for. A page may hold a suggestions row: a placeholder item of
 * media type 33 (group suggestions) or 34 (profile suggestions) at the position the server
 * gives; a kept list shows it in its own suggestion type.
 */
public class Feed {

    private List<FeedItem> feedItems;
    private boolean isPaged;
    private int pageNum;
    private int pages;
    private long mFilter;
    private boolean isNew;
    private boolean isPulled;
    private int feedType;
    private short suggestionType = FeedItem.MEDIATYPE_GROUP_SUGGESTIONS;

    /**
     * oldestItemTime and newestItemTime are not kept: the oldest time is taken from the items.
     */
    public Feed(List<FeedItem> feedItems, boolean isPaged, int pageNum, int pages, long filter,
                boolean isNew, boolean isPulled, int feedType, String oldestItemTime, String newestItemTime) {
        this.feedItems = feedItems;
        this.isPaged = isPaged;
        this.pageNum = pageNum;
        this.pages = pages;
        this.mFilter = filter;
        this.isNew = isNew;
        this.isPulled = isPulled;
        this.feedType = feedType;
    }

    /**
     * A page whose suggestions row belongs at suggestionsIndex: a placeholder item is put there
     * when the index falls within the page (0 to its size); any other index, such as -1, means
     * no suggestions row.
     */
    public Feed(List<FeedItem> feedItems, boolean isPaged, int pageNum, int pages, int suggestionsIndex,
                long filter, boolean isNew, boolean isPulled, int feedType, String oldestItemTime,
                String newestItemTime) {
        this(feedItems, isPaged, pageNum, pages, filter, isNew, isPulled, feedType, oldestItemTime, newestItemTime);
        if (feedItems != null && suggestionsIndex >= 0 && suggestionsIndex <= feedItems.size()) {
            feedItems.add(suggestionsIndex, new FeedItem(suggestionType));
        }
    }

    /**
     * A copy with its own list of the same items, so items can be dropped from it without
     * changing the original.
     */
    public Feed(Feed other) {
        this(other.feedItems != null ? new ArrayList<>(other.feedItems) : null, other.isPaged, other.pageNum,
                other.pages, other.mFilter, other.isNew, other.isPulled, other.feedType, null, null);
        this.suggestionType = other.suggestionType;
    }

    /**
     * Merges items into the list and returns how many were new. An item already listed (same id)
     * is replaced in place by the fresh copy; new items go on top, in their order, or at the end.
     * Suggestion rows take this list's suggestion type.
     */
    public int addFeedItems(List<FeedItem> items, boolean onTop) {
        if (feedItems == null) {
            feedItems = new ArrayList<>();
        }
        if (items == null) {
            return 0;
        }
        int added = 0;
        for (FeedItem item : new ArrayList<>(items)) {
            if (item == null) {
                continue;
            }
            if (isSuggestions(item)) {
                item.setMediaType(suggestionType);
            }
            int index = feedItems.indexOf(item);
            if (index >= 0) {
                feedItems.set(index, item);
            } else {
                feedItems.add(onTop ? added : feedItems.size(), item);
                added++;
            }
        }
        return added;
    }

    public int addFeedItems(FeedItem item, boolean onTop) {
        List<FeedItem> items = new ArrayList<>();
        items.add(item);
        return addFeedItems(items, onTop);
    }

    /**
     * As addFeedItems(items, onTop), for a user's own feed: only items posted by that user are
     * taken.
     */
    public int addFeedItems(List<FeedItem> items, boolean onTop, String userId) {
        List<FeedItem> own = new ArrayList<>();
        if (items != null) {
            for (FeedItem item : items) {
                if (item != null && (userId == null || userId.equals(item.getUserId()))) {
                    own.add(item);
                }
            }
        }
        return addFeedItems(own, onTop);
    }

    /**
     * The listed item with this id, or null.
     */
    public FeedItem getFeedItemById(String id) {
        if (feedItems != null && id != null) {
            for (FeedItem item : feedItems) {
                if (item != null && id.equals(item.getId())) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Sets which suggestions the list shows (33 groups, 34 profiles), also on the suggestion rows
     * already listed.
     */
    public void setSuggestionType(short suggestionType) {
        this.suggestionType = suggestionType;
        if (feedItems != null) {
            for (FeedItem item : feedItems) {
                if (item != null && isSuggestions(item)) {
                    item.setMediaType(suggestionType);
                }
            }
        }
    }

    private static boolean isSuggestions(FeedItem item) {
        return item.getMediaType() == FeedItem.MEDIATYPE_GROUP_SUGGESTIONS
                || item.getMediaType() == FeedItem.MEDIATYPE_PROFILE_SUGGESTIONS;
    }

    public List<FeedItem> getFeedItems() {
        return feedItems;
    }

    public void setFeedItems(List<FeedItem> feedItems) {
        this.feedItems = feedItems;
    }

    public boolean isPaged() {
        return isPaged;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public long getmFilter() {
        return mFilter;
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isPulled() {
        return isPulled;
    }

    public int getFeedType() {
        return feedType;
    }

    /**
     * The time of the oldest item, which the next page is asked for from: the time of the last
     * listed item that has one, or null.
     */
    public String getmOldestItemTime() {
        for (int i = feedItems != null ? feedItems.size() - 1 : -1; i >= 0; i--) {
            FeedItem item = feedItems.get(i);
            if (item != null && item.getTime() != null) {
                return item.getTime();
            }
        }
        return null;
    }
}
