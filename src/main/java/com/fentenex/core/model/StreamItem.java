/*
 * Holds one stream's data, read from JSON through Gson's @SerializedName keys or built from a
 * NotificationItem or FeedItem, and is Serializable. The host is a ProfileItem, and co-hosts are
 * kept in two separate lists: ProfileItem objects in broadcasters and plain ids in
 * broadcastersIdList. Each list is created lazily by its add method, and nothing keeps the two
 * lists in step. equals, hashCode and toString cover ids, description, state flags, host and
 * broadcasters, but not isPaidContent, isCohostEnabled or broadcastersIdList.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StreamItem implements Serializable {
    //region Constants

    private static final long serialVersionUID = 7739450837847568726L;

    /**
     * Codes for streamState; nothing in this class checks that the field holds one of them, and an
     * item built from a NotificationItem keeps the default 0, which matches none.
     */
    public static final int STREAM_LIVE                 = 1;
    public static final int STREAM_VOD_PREPARING        = 2;
    public static final int STREAM_VOD_AVAILABLE        = 3;
    public static final int STREAM_VOD_COMPLETE         = 4;
    public static final int STREAM_VOD_UNAVAILABLE      = 5;

    //endregion

    @SerializedName("channel_id")
    private String channelId;
    @SerializedName("feed_id")
    private String feedId;
    @SerializedName("media_id")
    private String mediaId;
    @SerializedName("stream_state")
    private int streamState;
    @SerializedName("is_live")
    private boolean isLive;
    @SerializedName("is_cohost")
    private boolean isCohost;
    @SerializedName("is_paid_content")
    private boolean isPaidContent;
    @SerializedName("host")
    private ProfileItem host;
    @SerializedName("channel_description")
    private String description;
    @SerializedName("co_hosts")
    private List<ProfileItem> broadcasters;

    private List<String> broadcastersIdList;
    private boolean isPremium;
    private boolean isCohostEnabled;

    //region Constructors
    public StreamItem() {   }

    /**
     * Sets every field except broadcasters, broadcastersIdList and isCohostEnabled, which stay
     * null, null and false.
     */
    public StreamItem(String channelId, String feedId, String mediaId, String description,
                      int streamState, boolean isLive, boolean isCohost, boolean isPaidContent, boolean isPremium,
                      ProfileItem host) {
        this.channelId = channelId;
        this.feedId = feedId;
        this.mediaId = mediaId;
        this.description = description;
        this.streamState = streamState;
        this.isLive = isLive;
        this.isCohost = isCohost;
        this.isPaidContent = isPaidContent;
        this.isPremium = isPremium;
        this.host = host;
    }

    public StreamItem(NotificationItem item) {
        // The channel id from xData wins only when both xData and its channel id are non-null; for
        // example, a notification with no xData takes item.getUserId() instead. mediaId,
        // description and streamState keep their defaults.
        channelId = (item.getxData() != null && item.getxData().getChannelId() != null) ? item.getxData().getChannelId() : item.getUserId();
        feedId = item.getContentId();
        isLive = false;
        isCohost = item.isCohost();
        isPaidContent = item.isPaidContent();

        host = new ProfileItem(item);
    }

    /**
     * Copies the feed's ids, description and stream state; isLive is set false whatever that state
     * is, and isPremium and both co-host lists keep their defaults.
     */
    public StreamItem(FeedItem item) {
        this.channelId = item.getChannelId();
        this.feedId = item.getId();
        this.mediaId = item.getMediaId();
        this.description = item.getDescription();
        this.streamState = item.getStreamState();
        this.isLive = false;
        this.isCohost = item.isCohost();
        this.isPaidContent = item.isPaidContent();

        host = new ProfileItem(item);
    }

    //endregion

    //region Getter / Setter

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getFeedId() {
        return feedId;
    }

    public void setFeedId(String feedId) {
        this.feedId = feedId;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public int getStreamState() {
        return streamState;
    }

    public void setStreamState(int streamState) {
        this.streamState = streamState;
    }

    public boolean isLive() {
        return isLive;
    }

    public void setLive(boolean live) {
        isLive = live;
    }

    public boolean isCohost() {
        return isCohost;
    }

    public void setCohost(boolean cohost) {
        isCohost = cohost;
    }

    public ProfileItem getHost() {
        return host;
    }

    public void setHost(ProfileItem host) {
        this.host = host;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<ProfileItem> getBroadcasters() {
        return broadcasters;
    }

    public void setBroadcasters(List<ProfileItem> broadcasters) {
        this.broadcasters = broadcasters;
    }

    public boolean isPaidContent() {
        return isPaidContent;
    }

    public void setPaidContent(boolean paidContent) {
        isPaidContent = paidContent;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public void setPremium(boolean premium) {
        isPremium = premium;
    }

    public boolean isCohostEnabled() {
        return isCohostEnabled;
    }

    public void setCohostEnabled(boolean cohostEnabled) {
        isCohostEnabled = cohostEnabled;
    }

    //endregion

    /**
     * adds profile item to list of broadcasters. If list of broadcaster is null, it creates new one.
     * @param item ProfileItem to be added to broadcasters list
     */
    public void addBroadcaster(ProfileItem item){
        // A null item is dropped, so the list is not created just for it.
        if(item != null){
            if(broadcasters == null){
                broadcasters = new ArrayList<>();
            }
            // No duplicate check: adding the same profile twice keeps both entries, and items go
            // into whatever list setBroadcasters last stored.
            broadcasters.add(item);
        }
    }

    public List<String> getBroadcastersIdList() {
        return broadcastersIdList;
    }

    public void setBroadcastersIdList(List<String> broadcastersIdList) {
        this.broadcastersIdList = broadcastersIdList;
    }

    public void setBroadcastersIdList(Profiles profiles) {
        // Replaces any earlier ids with a new list even when profiles is null, so that case leaves
        // an empty list rather than null.
        this.broadcastersIdList = new ArrayList<>();
        if(profiles != null){
            List<ProfileItem> list = profiles.getProfiles();
            for (ProfileItem item : list){
                // Null profiles are skipped; the remaining user ids keep the order of the profiles
                // list.
                if(item != null){
                    this.broadcastersIdList.add(item.getUserId());
                }
            }
        }
    }

    public void addBroadcasterId(String id){
        // Mirrors addBroadcaster: a null id is dropped, the list is created on first use, and
        // duplicates are kept.
        if(id != null){
            if(broadcastersIdList == null){
                broadcastersIdList = new ArrayList<>();
            }
            broadcastersIdList.add(id);
        }
    }

    //region Default overrides
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StreamItem that = (StreamItem) o;

        // Primitive fields are compared first, so the cheaper checks can end the comparison before
        // any string or list comparison.
        if (streamState != that.streamState) return false;
        if (isLive != that.isLive) return false;
        if (isCohost != that.isCohost) return false;
        if (isPremium != that.isPremium) return false;
        // Null-safe pattern: two nulls count as equal, and null against non-null counts as
        // unequal.
        if (channelId != null ? !channelId.equals(that.channelId) : that.channelId != null)
            return false;
        if (feedId != null ? !feedId.equals(that.feedId) : that.feedId != null) return false;
        if (mediaId != null ? !mediaId.equals(that.mediaId) : that.mediaId != null) return false;
        if (description != null ? !description.equals(that.description) : that.description != null)
            return false;
        if (host != null ? !host.equals(that.host) : that.host != null) return false;
        // List.equals is order-sensitive, so the same co-hosts in a different order make two items
        // unequal.
        return broadcasters != null ? broadcasters.equals(that.broadcasters) : that.broadcasters == null;
    }

    @Override
    public int hashCode() {
        // Folds the same fields that equals compares, so equal items always get equal hashes; each
        // step multiplies by 31 and adds the next field's hash, with null counting as 0 and true
        // as 1.
        int result = channelId != null ? channelId.hashCode() : 0;
        result = 31 * result + (feedId != null ? feedId.hashCode() : 0);
        result = 31 * result + (mediaId != null ? mediaId.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + streamState;
        result = 31 * result + (isLive ? 1 : 0);
        result = 31 * result + (isCohost ? 1 : 0);
        result = 31 * result + (host != null ? host.hashCode() : 0);
        result = 31 * result + (broadcasters != null ? broadcasters.hashCode() : 0);
        result = 31 * result + (isPremium ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        return "StreamItem{" +
                "channelId='" + channelId + '\'' +
                ", feedId='" + feedId + '\'' +
                ", mediaId='" + mediaId + '\'' +
                ", description='" + description + '\'' +
                ", streamState=" + streamState +
                ", isLive=" + isLive +
                ", isCohost=" + isCohost +
                ", host=" + host +
                ", broadcasters=" + broadcasters +
                ", isPremium=" + isPremium +
                '}';
    }

    //endregion
}
