/*
 * Stand-in for ML Kit Smart Reply (com.google.mlkit.nl.smartreply), which the registry does not
 * serve. The real generator runs an on-device language model that cannot be had here: this one
 * has no model, so it supports no language and answers every conversation with
 * STATUS_NOT_SUPPORTED_LANGUAGE and no suggestions, through an already completed Task of the
 * served play-services-tasks.
 */
package com.google.mlkit.nl.smartreply;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;

/**
 * Suggests replies to a conversation.
 */
public class SmartReplyGenerator {

    SmartReplyGenerator() {
    }

    /**
     * Suggests replies to the last message of conversation (oldest message first). With no model,
     * the result is STATUS_NOT_SUPPORTED_LANGUAGE with an empty list.
     */
    @NonNull
    public Task<SmartReplySuggestionResult> suggestReplies(@NonNull List<TextMessage> conversation) {
        return Tasks.forResult(new SmartReplySuggestionResult(
                SmartReplySuggestionResult.STATUS_NOT_SUPPORTED_LANGUAGE,
                Collections.<SmartReplySuggestion>emptyList()));
    }
}
