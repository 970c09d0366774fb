/*
 * Stand-in for ML Kit Smart Reply (com.google.mlkit.nl.smartreply), which the registry does not
 * serve. One suggested reply; the stand-in generator never makes one.
 */
package com.google.mlkit.nl.smartreply;

import androidx.annotation.NonNull;

/**
 * A suggested reply text.
 */
public class SmartReplySuggestion {

    private final String mText;

    public SmartReplySuggestion(@NonNull String text) {
        mText = text;
    }

    @NonNull
    public String getText() {
        return mText;
    }
}
