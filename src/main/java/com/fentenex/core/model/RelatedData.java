package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Activity around a feed item that the feed shows with it ("related_data"): comments, shares and
 * the profiles involved.
 */
public class RelatedData implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("related_comments")
    private List<Comment> relatedComments;

    @SerializedName("related_shares")
    private List<FeedItem> relatedShares;

    @SerializedName("related_profiles")
    private List<ProfileItem> relatedProfiles;

    @SerializedName("has_more")
    private boolean hasMore;

    public RelatedData(List<Comment> relatedComments, List<FeedItem> relatedShares,
                       List<ProfileItem> relatedProfiles, boolean hasMore) {
        this.relatedComments = relatedComments;
        this.relatedShares = relatedShares;
        this.relatedProfiles = relatedProfiles;
        this.hasMore = hasMore;
    }

    public List<Comment> getRelatedComments() {
        return relatedComments;
    }

    public List<FeedItem> getRelatedShares() {
        return relatedShares;
    }
}
