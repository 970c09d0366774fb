/*
 * Holds the suggested and trending HashtagItem lists that Gson fills from the suggested_hashtags
 * and trending_hashtags keys; a list stays null when its key is missing and no setter or
 * constructor sets it.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class HashtagLists {

    @SerializedName("suggested_hashtags")
    private List<HashtagItem> suggested;
    @SerializedName("trending_hashtags")
    private List<HashtagItem> trending;

    public HashtagLists() {
    }

    /**
     * Keeps both lists by reference, without copying them.
     */
    public HashtagLists(List<HashtagItem> suggested, List<HashtagItem> trending) {
        this.suggested = suggested;
        this.trending = trending;
    }

    public List<HashtagItem> getSuggested() {
        return suggested;
    }

    public void setSuggested(List<HashtagItem> suggested) {
        this.suggested = suggested;
    }

    public List<HashtagItem> getTrending() {
        return trending;
    }

    public void setTrending(List<HashtagItem> trending) {
        this.trending = trending;
    }

    /**
     * Uses List.equals, so element order matters and each element is compared through
     * HashtagItem.equals; a null list equals only another null list.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HashtagLists that = (HashtagLists) o;

        if (suggested != null ? !suggested.equals(that.suggested) : that.suggested != null) {
            return false;
        }
        return trending != null ? trending.equals(that.trending) : that.trending == null;
    }

    /**
     * A 31-multiplier fold over the same two lists that equals compares, with null lists adding 0.
     */
    @Override
    public int hashCode() {
        int result = suggested != null ? suggested.hashCode() : 0;
        result = 31 * result + (trending != null ? trending.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "HashtagLists{" +
                "suggested=" + suggested +
                ", trending=" + trending +
                '}';
    }
}
