package com.fentenex.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A comment or tag push as shown in the status bar. FcmService keeps the last one per post in
 * preferences (as Gson JSON) and folds later comments on the same post into it, so one
 * notification lists several comments.
 */
public class GCMNotificationItem {

    private String postId;
    private String commentId;
    private int type;
    private String commentText;
    private String commentTitle;
    private String senderName;
    private long time;

    /**
     * Number of comments folded into this item, this one included.
     */
    private int mAggregateNum = 1;

    /**
     * Earlier senders and texts, newest first. They hold mAggregateNum - 1 entries.
     */
    private List<String> senderNameAgg = new ArrayList<>();
    private List<String> commentTextAgg = new ArrayList<>();

    public GCMNotificationItem(String postId, String commentId, int type, String commentText,
                               String commentTitle, String senderName, long time) {
        this.postId = postId;
        this.commentId = commentId;
        this.type = type;
        this.commentText = commentText;
        this.commentTitle = commentTitle;
        this.senderName = senderName;
        this.time = time;
    }

    /**
     * Folds a newer push into this one: the current sender and text move to the front of the
     * earlier lists, and the newer item's comment, texts and time become this item's own.
     */
    public void aggregate(GCMNotificationItem newer) {
        senderNameAgg.add(0, senderName);
        commentTextAgg.add(0, commentText);
        mAggregateNum++;

        commentId = newer.commentId;
        type = newer.type;
        commentText = newer.commentText;
        commentTitle = newer.commentTitle;
        senderName = newer.senderName;
        time = newer.time;
    }

    public boolean isAggregate() {
        return mAggregateNum > 1;
    }

    public String getPostId() {
        return postId;
    }

    public String getCommentId() {
        return commentId;
    }

    public int getType() {
        return type;
    }

    public String getCommentText() {
        return commentText;
    }

    public String getCommentTitle() {
        return commentTitle;
    }

    public String getSenderName() {
        return senderName;
    }

    public long getTime() {
        return time;
    }

    public int getmAggregateNum() {
        return mAggregateNum;
    }

    public List<String> getSenderNameAgg() {
        return senderNameAgg;
    }

    public List<String> getCommentTextAgg() {
        return commentTextAgg;
    }
}
