package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.util.List;

/**
 * A story: an image (media type 1) or video (2) with its owner, likes (kisses) and viewers.
 * Parsed by Gson from the Stories API, or built by the story camera around the captured file
 * before it is uploaded; the lists also hold a placeholder story with the id "CREATE_STORY" for
 * the create-story cell.
 */
public class Story implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;

    @SerializedName("media_id")
    private String mediaId;

    @SerializedName("date")
    private String time;

    @SerializedName("media_type")
    private int mediaType;

    @SerializedName("likes_counter")
    private int counter;

    @SerializedName("is_saved")
    private boolean isSaved;

    @SerializedName("is_system")
    private boolean isSystem;

    @SerializedName("owner")
    private ProfileItem owner;

    @SerializedName("viewers")
    private List<ProfileItem> viewers;

    @SerializedName("viewers_counter")
    private int viewersCounter;

    @SerializedName("is_viewed")
    private boolean isViewed;

    @SerializedName("duration")
    private double duration;

    @SerializedName("media_width")
    private int width;

    @SerializedName("media_height")
    private int height;

    /**
     * Paths of the captured files of a story being created, only used before the upload. Kept as
     * paths so that Gson, which never sees such keys, has no File to map.
     */
    private String filePath;
    private String thumbnailPath;

    public Story(String id) {
        this.id = id;
    }

    public Story(String id, String mediaId, String time, File file, int mediaType, int counter,
                 boolean isSaved, boolean isSystem, ProfileItem owner, List<ProfileItem> viewers,
                 int viewersCounter, boolean isViewed) {
        this.id = id;
        this.mediaId = mediaId;
        this.time = time;
        setFile(file);
        this.mediaType = mediaType;
        this.counter = counter;
        this.isSaved = isSaved;
        this.isSystem = isSystem;
        this.owner = owner;
        this.viewers = viewers;
        this.viewersCounter = viewersCounter;
        this.isViewed = isViewed;
    }

    public String getId() {
        return id;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public int getCounter() {
        return counter;
    }

    /**
     * Counts one more like (kiss) given by the viewer.
     */
    public void addCounter() {
        counter++;
    }

    public boolean isSaved() {
        return isSaved;
    }

    public void setSaved(boolean saved) {
        isSaved = saved;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public ProfileItem getOwner() {
        return owner;
    }

    public List<ProfileItem> getViewers() {
        return viewers;
    }

    public int getViewersCounter() {
        return viewersCounter;
    }

    /**
     * In seconds.
     */
    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public File getFile() {
        return filePath != null ? new File(filePath) : null;
    }

    public void setFile(File file) {
        this.filePath = file != null ? file.getPath() : null;
    }

    public File getThumbnailFile() {
        return thumbnailPath != null ? new File(thumbnailPath) : null;
    }

    public void setThumbnailFile(File thumbnailFile) {
        this.thumbnailPath = thumbnailFile != null ? thumbnailFile.getPath() : null;
    }
}
