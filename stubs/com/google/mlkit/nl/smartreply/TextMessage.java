/*
 * Stand-in for ML Kit Smart Reply (com.google.mlkit.nl.smartreply), which the registry does not
 * serve. One message of the conversation handed to SmartReplyGenerator.suggestReplies.
 */
package com.google.mlkit.nl.smartreply;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A chat message: its text, when it was sent (ms since the epoch), and who sent it (null for the
 * local user).
 */
public class TextMessage {

    private final String mText;
    private final long mTimestampMillis;
    @Nullable
    private final String mUserId;

    private TextMessage(String text, long timestampMillis, @Nullable String userId) {
        mText = text;
        mTimestampMillis = timestampMillis;
        mUserId = userId;
    }

    /** A message the local user sent. */
    @NonNull
    public static TextMessage createForLocalUser(@NonNull String text, long timestampMillis) {
        return new TextMessage(text, timestampMillis, null);
    }

    /** A message the remote user userId sent. */
    @NonNull
    public static TextMessage createForRemoteUser(@NonNull String text, long timestampMillis, @NonNull String userId) {
        return new TextMessage(text, timestampMillis, userId);
    }
}
