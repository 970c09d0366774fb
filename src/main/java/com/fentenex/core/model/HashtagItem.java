/*
 * Holds one hashtag entry read by Gson from JSON, with the @SerializedName annotations mapping
 * JSON keys onto fields, and lets that entry act as a Spyglass mention suggestion. The Mentionable
 * methods derive display text, suggestion id and primary text from the hashtag field alone, so
 * hashtag must be non-null before an item reaches the mention UI. Mentionable brings in the
 * Parcelable contract, so writeToParcel and the Parcel constructor move every field in one fixed
 * order, and CREATOR rebuilds items from a Parcel. equals, hashCode and toString cover all
 * eighteen instance fields, and the two string arrays are compared and hashed by content.
 */
package com.fentenex.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.linkedin.android.spyglass.mentions.Mentionable;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Also Serializable, so an item can travel either by Java serialization or by Parcel; the two
 * paths are independent, and no field is transient.
 */
public class HashtagItem implements Mentionable, Serializable {

    /**
     * Pinned explicitly so Java serialization does not fall back to a computed id, which would
     * change with any edit to the class.
     */
    private static final long serialVersionUID = -2339403884990067680L;

    @SerializedName("pos")
    private int position;
    @SerializedName("name")
    private String name;
    @SerializedName("hashtag")
    private String hashtag;
    @SerializedName("feedtag")
    private String feedtag;
    @SerializedName("feed_filters")
    private String[] feedFilters;
    @SerializedName("poster_image")
    private String coverPicture;
    @SerializedName("l_v2")
    private String systemPictureUrlLarge;
    @SerializedName("s_v2")
    private String systemPicturesUrlSmall;
    @SerializedName("l")
    private String pictureUrlLarge;
    @SerializedName("s")
    private String picturesUrlSmall;
    @SerializedName("youtube_id")
    private String youtubeId;
    @SerializedName("hashtags_alt")
    private String[] hashtagsAlt;

    @SerializedName("ti")
    private int ti;

    @SerializedName("show_text")
    private boolean showTextOverlay;
    @SerializedName("url")
    private String actionUrl;
    @SerializedName("action_type")
    private int actionType;
    @SerializedName("poster_type")
    private int posterType;
    @SerializedName("campaign_type")
    private int campaignType;

    /**
     * Gson can use this no-arg constructor, as can callers that fill the item through setters;
     * every field starts as null, 0 or false.
     */
    public HashtagItem() {
    }

    /**
     * pictureUrlLarge, picturesUrlSmall and campaignType are not parameters here, so items built
     * this way keep null, null and 0 for them until a setter runs. Both arrays are stored by
     * reference, so later edits to the caller's arrays show through this item.
     */
    public HashtagItem(int position, String name, String hashtag, String feedtag, String[] feedFilters, String coverPicture,
            String systemPictureUrlLarge, String systemPicturesUrlSmall, String youtubeId, String[] hashtagsAlt, int ti, boolean showTextOverlay,
            String actionUrl, int actionType, int posterType) {
        this.position = position;
        this.name = name;
        this.hashtag = hashtag;
        this.feedtag = feedtag;
        this.feedFilters = feedFilters;
        this.coverPicture = coverPicture;
        this.systemPictureUrlLarge = systemPictureUrlLarge;
        this.systemPicturesUrlSmall = systemPicturesUrlSmall;
        this.youtubeId = youtubeId;
        this.hashtagsAlt = hashtagsAlt;
        this.ti = ti;
        this.showTextOverlay = showTextOverlay;
        this.actionUrl = actionUrl;
        this.actionType = actionType;
        this.posterType = posterType;
    }

    /**
     * Builds a minimal item from a search hit: the result's name fills both name and hashtag, its
     * image id goes into systemPictureUrlLarge, and every other field keeps its default. A null
     * name therefore leaves the Mentionable methods without a hashtag to work on.
     */
    public HashtagItem(SearchResult searchResult) {
        this.name = searchResult.getName();
        this.hashtag = searchResult.getName();
        this.systemPictureUrlLarge = searchResult.getImageId();
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHashtag() {
        return hashtag;
    }

    public void setHashtag(String hashtag) {
        this.hashtag = hashtag;
    }

    public String getFeedtag() {
        return feedtag;
    }

    public void setFeedtag(String feedtag) {
        this.feedtag = feedtag;
    }

    /**
     * Returns the stored array itself, so a caller that edits its elements also changes this
     * item's equals and hashCode results.
     */
    public String[] getFeedFilters() {
        return feedFilters;
    }

    public void setFeedFilters(String[] feedFilters) {
        this.feedFilters = feedFilters;
    }

    public String getCoverPicture() {
        return coverPicture;
    }

    public void setCoverPicture(String coverPicture) {
        this.coverPicture = coverPicture;
    }

    public String getSystemPictureUrlLarge() {
        return systemPictureUrlLarge;
    }

    public void setSystemPictureUrlLarge(String systemPictureUrlLarge) {
        this.systemPictureUrlLarge = systemPictureUrlLarge;
    }

    public String getSystemPicturesUrlSmall() {
        return systemPicturesUrlSmall;
    }

    public void setSystemPicturesUrlSmall(String systemPicturesUrlSmall) {
        this.systemPicturesUrlSmall = systemPicturesUrlSmall;
    }

    public String getPictureUrlLarge() {
        return pictureUrlLarge;
    }

    public void setPictureUrlLarge(String pictureUrlLarge) {
        this.pictureUrlLarge = pictureUrlLarge;
    }

    public String getPicturesUrlSmall() {
        return picturesUrlSmall;
    }

    public void setPicturesUrlSmall(String picturesUrlSmall) {
        this.picturesUrlSmall = picturesUrlSmall;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public void setYoutubeId(String youtubeId) {
        this.youtubeId = youtubeId;
    }

    public String[] getHashtagsAlt() {
        return hashtagsAlt;
    }

    public void setHashtagsAlt(String[] hashtagsAlt) {
        this.hashtagsAlt = hashtagsAlt;
    }

    public int getTi() {
        return ti;
    }

    public void setTi(int ti) {
        this.ti = ti;
    }

    public boolean isShowTextOverlay() {
        return showTextOverlay;
    }

    public void setShowTextOverlay(boolean showTextOverlay) {
        this.showTextOverlay = showTextOverlay;
    }

    public String getActionUrl() {
        return actionUrl;
    }

    public void setActionUrl(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    /**
     * FULL shows the whole hashtag. PARTIAL splits on single spaces and keeps the first token only
     * when there are at least two: "summer vibes" gives "summer", "summer" gives "", and " summer"
     * gives "" because the leading space makes an empty first token. Any other mode falls through
     * to "". A null hashtag makes FULL return null and PARTIAL throw NullPointerException.
     */
    @Override
    public String getTextForDisplayMode(MentionDisplayMode displayMode) {
        switch (displayMode) {
            case FULL:
                return getHashtag();
            case PARTIAL:
                String[] tokens = getHashtag().split(" ");
                return tokens.length > 1 ? tokens[0] : "";
        }
        return "";
    }

    public int getPosterType() {
        return posterType;
    }

    public void setPosterType(int posterType) {
        this.posterType = posterType;
    }

    /**
     * Every item reports FULL_DELETE; no field affects the delete style.
     */
    @Override
    public MentionDeleteStyle getDeleteStyle() {
        return MentionDeleteStyle.FULL_DELETE;
    }

    public int getCampaignType() {
        return campaignType;
    }

    public void setCampaignType(int campaignType) {
        this.campaignType = campaignType;
    }

    /**
     * Comes from String.hashCode of the hashtag, so items with equal hashtags share an id even
     * when other fields differ. It is separate from this class's own hashCode, which folds in
     * every field.
     */
    @Override
    public int getSuggestibleId() {
        return getHashtag().hashCode();
    }

    /**
     * The same text that FULL display mode returns.
     */
    @Override
    public String getSuggestiblePrimaryText() {
        return getHashtag();
    }

    /**
     * No field holds a file descriptor, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in HashtagItem(Parcel); a field added,
     * removed or moved in one place must change the same way in the other, or every later value
     * lands in the wrong field. The boolean is written as a single byte, 1 or 0, and
     * writeStringArray records a null array so that the reader gets null back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.position);
        dest.writeString(this.name);
        dest.writeString(this.hashtag);
        dest.writeString(this.feedtag);
        dest.writeStringArray(this.feedFilters);
        dest.writeString(this.coverPicture);
        dest.writeString(this.systemPictureUrlLarge);
        dest.writeString(this.systemPicturesUrlSmall);
        dest.writeString(this.pictureUrlLarge);
        dest.writeString(this.picturesUrlSmall);
        dest.writeString(this.youtubeId);
        dest.writeStringArray(this.hashtagsAlt);
        dest.writeInt(this.ti);
        dest.writeByte(this.showTextOverlay ? (byte) 1 : (byte) 0);
        dest.writeString(this.actionUrl);
        dest.writeInt(this.actionType);
        dest.writeInt(this.posterType);
        dest.writeInt(this.campaignType);
    }

    /**
     * Reads the fields back in the same order writeToParcel wrote them; any non-zero byte restores
     * showTextOverlay as true.
     */
    public HashtagItem(Parcel in) {
        this.position = in.readInt();
        this.name = in.readString();
        this.hashtag = in.readString();
        this.feedtag = in.readString();
        this.feedFilters = in.createStringArray();
        this.coverPicture = in.readString();
        this.systemPictureUrlLarge = in.readString();
        this.systemPicturesUrlSmall = in.readString();
        this.pictureUrlLarge = in.readString();
        this.picturesUrlSmall = in.readString();
        this.youtubeId = in.readString();
        this.hashtagsAlt = in.createStringArray();
        this.ti = in.readInt();
        this.showTextOverlay = in.readByte() != 0;
        this.actionUrl = in.readString();
        this.actionType = in.readInt();
        this.posterType = in.readInt();
        this.campaignType = in.readInt();
    }

    /**
     * Android finds this public static field by name when it rebuilds items from a Parcel;
     * newArray only allocates the array, leaving every slot null.
     */
    public static final Parcelable.Creator<HashtagItem> CREATOR =
            new Parcelable.Creator<HashtagItem>() {
                @Override
                public HashtagItem createFromParcel(Parcel source) {
                    return new HashtagItem(source);
                }

                @Override
                public HashtagItem[] newArray(int size) {
                    return new HashtagItem[size];
                }
            };

    /**
     * Compares the primitive fields first, then the strings null-safely, so two nulls count as
     * equal, and then the arrays element by element through Arrays.equals. Because the check uses
     * getClass() rather than instanceof, an instance of a subclass never equals a plain
     * HashtagItem.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        HashtagItem that = (HashtagItem) o;

        if (position != that.position) {
            return false;
        }
        if (ti != that.ti) {
            return false;
        }
        if (showTextOverlay != that.showTextOverlay) {
            return false;
        }
        if (actionType != that.actionType) {
            return false;
        }
        if (posterType != that.posterType) {
            return false;
        }
        if (campaignType != that.campaignType) {
            return false;
        }
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }
        if (hashtag != null ? !hashtag.equals(that.hashtag) : that.hashtag != null) {
            return false;
        }
        if (feedtag != null ? !feedtag.equals(that.feedtag) : that.feedtag != null) {
            return false;
        }
        if (!Arrays.equals(feedFilters, that.feedFilters)) {
            return false;
        }
        if (coverPicture != null ? !coverPicture.equals(that.coverPicture) : that.coverPicture != null) {
            return false;
        }
        if (systemPictureUrlLarge != null ? !systemPictureUrlLarge.equals(that.systemPictureUrlLarge) : that.systemPictureUrlLarge != null) {
            return false;
        }
        if (systemPicturesUrlSmall != null ? !systemPicturesUrlSmall.equals(that.systemPicturesUrlSmall) : that.systemPicturesUrlSmall != null) {
            return false;
        }
        if (pictureUrlLarge != null ? !pictureUrlLarge.equals(that.pictureUrlLarge) : that.pictureUrlLarge != null) {
            return false;
        }
        if (picturesUrlSmall != null ? !picturesUrlSmall.equals(that.picturesUrlSmall) : that.picturesUrlSmall != null) {
            return false;
        }
        if (youtubeId != null ? !youtubeId.equals(that.youtubeId) : that.youtubeId != null) {
            return false;
        }
        if (!Arrays.equals(hashtagsAlt, that.hashtagsAlt)) {
            return false;
        }
        return actionUrl != null ? actionUrl.equals(that.actionUrl) : that.actionUrl == null;
    }

    /**
     * Folds the same eighteen fields that equals compares, multiplying by 31 at each step, so
     * equal items always hash equally; nulls add 0 and Arrays.hashCode hashes array content.
     * Overflow wraps as int arithmetic. For example, position 2 with a null name gives 2 * 31 + 0
     * = 62 after the name step.
     */
    @Override
    public int hashCode() {
        int result = position;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (hashtag != null ? hashtag.hashCode() : 0);
        result = 31 * result + (feedtag != null ? feedtag.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(feedFilters);
        result = 31 * result + (coverPicture != null ? coverPicture.hashCode() : 0);
        result = 31 * result + (systemPictureUrlLarge != null ? systemPictureUrlLarge.hashCode() : 0);
        result = 31 * result + (systemPicturesUrlSmall != null ? systemPicturesUrlSmall.hashCode() : 0);
        result = 31 * result + (pictureUrlLarge != null ? pictureUrlLarge.hashCode() : 0);
        result = 31 * result + (picturesUrlSmall != null ? picturesUrlSmall.hashCode() : 0);
        result = 31 * result + (youtubeId != null ? youtubeId.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(hashtagsAlt);
        result = 31 * result + ti;
        result = 31 * result + (showTextOverlay ? 1 : 0);
        result = 31 * result + (actionUrl != null ? actionUrl.hashCode() : 0);
        result = 31 * result + actionType;
        result = 31 * result + posterType;
        result = 31 * result + campaignType;
        return result;
    }

    /**
     * Arrays print element by element through Arrays.toString, and a null string shows as the text
     * null inside the quotes, for example name='null'.
     */
    @Override
    public String toString() {
        return "HashtagItem{" +
                "position=" + position +
                ", name='" + name + '\'' +
                ", hashtag='" + hashtag + '\'' +
                ", feedtag='" + feedtag + '\'' +
                ", feedFilters=" + Arrays.toString(feedFilters) +
                ", coverPicture='" + coverPicture + '\'' +
                ", systemPictureUrlLarge='" + systemPictureUrlLarge + '\'' +
                ", systemPicturesUrlSmall='" + systemPicturesUrlSmall + '\'' +
                ", pictureUrlLarge='" + pictureUrlLarge + '\'' +
                ", picturesUrlSmall='" + picturesUrlSmall + '\'' +
                ", youtubeId='" + youtubeId + '\'' +
                ", hashtagsAlt=" + Arrays.toString(hashtagsAlt) +
                ", ti=" + ti +
                ", showTextOverlay=" + showTextOverlay +
                ", actionUrl='" + actionUrl + '\'' +
                ", actionType=" + actionType +
                ", posterType=" + posterType +
                ", campaignType=" + campaignType +
                '}';
    }
}
