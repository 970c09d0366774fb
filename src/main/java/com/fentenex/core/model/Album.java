package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A set of pictures shown by the picture viewer: a profile's profile or feed album (parsed by
 * Gson), or a single post, comment or chat image wrapped as a one-picture album.
 */
public class Album implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("name")
    private String name;

    @SerializedName("date")
    private String time;

    @SerializedName("count")
    private int count;

    @SerializedName("pictures")
    private List<Picture> pictures;

    public Album(String name, String time, int count, List<Picture> pictures) {
        this.name = name;
        this.time = time;
        this.count = count;
        this.pictures = pictures;
    }

    /**
     * The image of a chat message as a one-picture album. The message text is the image's file
     * id; the picture belongs to no feed item.
     */
    public Album(ConversationMessage message) {
        this.name = "Chat";
        this.time = message.getCreated();
        this.count = 1;
        this.pictures = new ArrayList<>();
        this.pictures.add(new Picture(message.getId(), message.getText(), null, null, 1, 0, 0,
                false, false, message.getCreated(), null));
    }

    public int getCount() {
        return count;
    }

    public List<Picture> getPictures() {
        return pictures;
    }
}
