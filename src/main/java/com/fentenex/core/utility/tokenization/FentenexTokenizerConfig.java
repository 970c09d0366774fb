package com.fentenex.core.utility.tokenization;

import com.linkedin.android.spyglass.tokenization.impl.WordTokenizerConfig;

/**
 * Settings of FentenexTokenizer: "@" starts a user mention and "#" a hashtag, and each needs its
 * own number of typed characters after that sign before it becomes a query.
 */
public class FentenexTokenizerConfig {

    public static final char USER_CHAR = '@';
    public static final char HASHTAG_CHAR = '#';

    /**
     * Characters needed after "@".
     */
    public final int THRESHOLD_PRIMARY;

    /**
     * Characters needed after "#".
     */
    public final int THRESHOLD_SECONDARY;

    /**
     * The settings of spyglass's word tokenizer that FentenexTokenizer builds on.
     */
    final WordTokenizerConfig mWordConfig;

    private FentenexTokenizerConfig(int thresholdPrimary, int thresholdSecondary) {
        THRESHOLD_PRIMARY = thresholdPrimary;
        THRESHOLD_SECONDARY = thresholdSecondary;
        mWordConfig = new WordTokenizerConfig.Builder()
                .setExplicitChars("" + USER_CHAR + HASHTAG_CHAR)
                .build();
    }

    public static class Builder {
        private int mThresholdPrimary = 2;
        private int mThresholdSecondary = 4;

        public Builder setThresholdPrimary(int threshold) {
            mThresholdPrimary = threshold;
            return this;
        }

        public Builder setThresholdSecondary(int threshold) {
            mThresholdSecondary = threshold;
            return this;
        }

        public FentenexTokenizerConfig build() {
            return new FentenexTokenizerConfig(mThresholdPrimary, mThresholdSecondary);
        }
    }
}
