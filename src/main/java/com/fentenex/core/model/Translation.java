package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * A translated text, parsed by Gson from API/feed/Translate. id is the post, comment or message
 * the translation was asked for, so screens match it back to their own items.
 */
public class Translation {

    @SerializedName("id")
    private String id;

    @SerializedName("text")
    private String text;

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }
}
