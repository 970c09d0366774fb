package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One picture of an album: the image id its file is stored under and the feed item (post or
 * comment) it belongs to, with that item's like and comment counts.
 */
public class Picture implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;

    @SerializedName("image_id")
    private String imageId;

    @SerializedName("feed_item_id")
    private String feedItemId;

    @SerializedName("description")
    private String description;

    @SerializedName("type")
    private int type;

    @SerializedName("total_comments")
    private int commentsNum;

    @SerializedName("loves")
    private int licksNum;

    @SerializedName("has_feed_item")
    private boolean hasFeedItem;

    @SerializedName("is_liked")
    private boolean isLiked;

    @SerializedName("date")
    private String timeStamp;

    @SerializedName("feed_classification")
    private String classification;

    public Picture(String id, String imageId, String feedItemId, String description, int type,
                   int commentsNum, int licksNum, boolean hasFeedItem, boolean isLiked,
                   String timeStamp, String classification) {
        this.id = id;
        this.imageId = imageId;
        this.feedItemId = feedItemId;
        this.description = description;
        this.type = type;
        this.commentsNum = commentsNum;
        this.licksNum = licksNum;
        this.hasFeedItem = hasFeedItem;
        this.isLiked = isLiked;
        this.timeStamp = timeStamp;
        this.classification = classification;
    }

    public String getImageId() {
        return imageId;
    }

    public String getFeedItemId() {
        return feedItemId;
    }

    public int getCommentsNum() {
        return commentsNum;
    }

    public void setCommentsNum(int commentsNum) {
        this.commentsNum = commentsNum;
    }

    public int getLicksNum() {
        return licksNum;
    }

    public void setLikesNum(int likesNum) {
        this.licksNum = likesNum;
    }

    public boolean isLiked() {
        return isLiked;
    }

    public void setIsLiked(boolean isLiked) {
        this.isLiked = isLiked;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getClassification() {
        return classification;
    }
}
