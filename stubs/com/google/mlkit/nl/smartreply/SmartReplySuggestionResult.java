/*
 * Stand-in for ML Kit Smart Reply (com.google.mlkit.nl.smartreply), which the registry does not
 * serve. The answer of SmartReplyGenerator.suggestReplies: a status and the suggestions.
 */
package com.google.mlkit.nl.smartreply;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Status of a suggestion request and the replies it found.
 */
public class SmartReplySuggestionResult {

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_NOT_SUPPORTED_LANGUAGE = 1;

    private final int mStatus;
    private final List<SmartReplySuggestion> mSuggestions;

    public SmartReplySuggestionResult(int status, @NonNull List<SmartReplySuggestion> suggestions) {
        mStatus = status;
        mSuggestions = suggestions;
    }

    public int getStatus() {
        return mStatus;
    }

    @NonNull
    public List<SmartReplySuggestion> getSuggestions() {
        return mSuggestions;
    }
}
