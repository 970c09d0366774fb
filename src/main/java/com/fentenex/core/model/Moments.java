package com.fentenex.core.model;

import com.linkedin.android.spyglass.tokenization.QueryToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Hashtags (moments) found for the "#" text the user is typing, as posted by DataManager.
 */
public class Moments {

    private List<HashtagItem> moments;

    public Moments(List<HashtagItem> moments) {
        this.moments = moments;
    }

    public List<HashtagItem> getMoments() {
        return moments;
    }

    /**
     * The moments whose hashtag starts with the token's keywords, ignoring case and a leading
     * "#" on either side. A null token matches every moment; items without a hashtag never match.
     */
    public List<HashtagItem> getSuggestions(QueryToken queryToken) {
        List<HashtagItem> suggestions = new ArrayList<>();
        if (moments == null) {
            return suggestions;
        }
        String query = queryToken != null ? stripHash(queryToken.getKeywords()) : "";
        for (HashtagItem item : moments) {
            if (item != null && item.getHashtag() != null && stripHash(item.getHashtag()).startsWith(query)) {
                suggestions.add(item);
            }
        }
        return suggestions;
    }

    private static String stripHash(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        return lower.startsWith("#") ? lower.substring(1) : lower;
    }
}
