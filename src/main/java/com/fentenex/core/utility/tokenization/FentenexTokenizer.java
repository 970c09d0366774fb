package com.fentenex.core.utility.tokenization;

import android.text.Spanned;
import android.text.TextUtils;

import com.linkedin.android.spyglass.tokenization.impl.WordTokenizer;

/**
 * Finds the "@user" and "#hashtag" token at the cursor for the mentions edit text. Spyglass's
 * word tokenizer finds where the token starts and ends; a token counts as a query only when it is
 * one word that begins with "@" or "#" (after a space or at the start of the text), goes on with
 * a letter or digit, and has at least the configured number of characters after that sign. Plain
 * words without a sign are never queries.
 */
public class FentenexTokenizer extends WordTokenizer {

    private final FentenexTokenizerConfig mConfig;

    public FentenexTokenizer(FentenexTokenizerConfig config) {
        super(config.mWordConfig);
        mConfig = config;
    }

    @Override
    public boolean isValidMention(Spanned text, int start, int end) {
        CharSequence token = text.subSequence(start, end);
        if (TextUtils.isEmpty(token) || containsWordBreakingChar(token) || !isExplicitChar(token.charAt(0))
                || !hasWordBreakingCharBeforeExplicitChar(text, end)) {
            return false;
        }
        int threshold = token.charAt(0) == FentenexTokenizerConfig.HASHTAG_CHAR
                ? mConfig.THRESHOLD_SECONDARY : mConfig.THRESHOLD_PRIMARY;
        int typed = token.length() - 1;
        return typed >= Math.max(threshold, 1) && Character.isLetterOrDigit(token.charAt(1));
    }
}
