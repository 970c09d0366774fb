/*
 * Stand-in for ML Kit Smart Reply (com.google.mlkit.nl.smartreply), which the registry does not
 * serve. Entry point that hands out the (model-less) SmartReplyGenerator.
 */
package com.google.mlkit.nl.smartreply;

import androidx.annotation.NonNull;

/**
 * Gives access to a SmartReplyGenerator.
 */
public final class SmartReply {

    private SmartReply() {
    }

    @NonNull
    public static SmartReplyGenerator getClient() {
        return new SmartReplyGenerator();
    }
}
