package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * What the signed-in profile may publish: live streams, paid streams and premium posts. Read by
 * Gson from the login's "profile_permissions" JSON (kept in preferences) and from PullUpdates.
 */
public class ProfilePermission {

    @SerializedName("is_stream")
    private boolean isStream;

    @SerializedName("is_paid_stream")
    private boolean isPaidStream;

    @SerializedName("is_premium_post")
    private boolean isPremiumPost;

    public ProfilePermission(boolean isStream, boolean isPaidStream, boolean isPremiumPost) {
        this.isStream = isStream;
        this.isPaidStream = isPaidStream;
        this.isPremiumPost = isPremiumPost;
    }

    public boolean isStream() {
        return isStream;
    }

    public boolean isPaidStream() {
        return isPaidStream;
    }

    public boolean isPremiumPost() {
        return isPremiumPost;
    }
}
