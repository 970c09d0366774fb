package com.fentenex.core.model;

import android.content.Intent;
import android.graphics.Bitmap;

import com.fentenex.core.utility.TimeFormats;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * One chat row: a message of a one-to-one or group chat (parsed by Gson from the messages API or
 * built from an XMPP message or a push broadcast), or a local row such as the typing indicator
 * and the day dividers. type says which ("chat", "groupchat", "image", "video", "location",
 * "emoji", "join", "left", "typing", "timeDistance", ...); created is the UTC time in the
 * server's format (TimeFormats).
 */
public class ConversationMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;

    @SerializedName("text")
    private String text;

    @SerializedName("type")
    private String type;

    @SerializedName("created")
    private String created;

    @SerializedName("nick_name")
    private String username;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("picture_id")
    private String userImageId;

    @SerializedName("is_mine")
    private boolean isMine;

    /**
     * True while the attachment of an own message is still uploading.
     */
    private boolean isLoading;

    /**
     * The local file of an own attachment, kept as a path so that Gson has no File to map.
     */
    private String filePath;
    private long fileLength;
    private transient Bitmap bitmap;

    private boolean isLastRead;
    private boolean isTranslated;
    private String translatedDescription;

    private String address;
    private double latitude;
    private double longitude;

    private List<UserLink> userLinks;

    public ConversationMessage(String id, String text, String type, String created,
                               boolean isMine, boolean isLoading) {
        this.id = id;
        this.text = text;
        this.type = type;
        this.created = created;
        this.isMine = isMine;
        this.isLoading = isLoading;
    }

    /**
     * An attachment message with its local file, which is shown until the upload completes.
     */
    public ConversationMessage(String id, String text, String type, String created, File file,
                               long fileLength, boolean isMine, boolean isLoading) {
        this(id, text, type, created, isMine, isLoading);
        this.filePath = file != null ? file.getPath() : null;
        this.fileLength = fileLength;
    }

    /**
     * A message with its sender, as group and live chats show it.
     */
    public ConversationMessage(String id, String text, String type, String created, String username,
                               String userId, String userImageId, boolean isMine, boolean isLoading) {
        this(id, text, type, created, isMine, isLoading);
        this.username = username;
        this.userId = userId;
        this.userImageId = userImageId;
    }

    /**
     * A group message delivered by push (FcmService's broadcast of type 7, sub type "msg"). It is
     * stamped with the time of arrival and is never the user's own.
     */
    public ConversationMessage(Intent intent) {
        this(intent.getStringExtra("GroupMessageId"),
                intent.getStringExtra("GroupMessageBody"),
                intent.getStringExtra("GroupMessageType"),
                TimeFormats.FORMATTERUTC.format(new Date()),
                intent.getStringExtra("GroupMessageFromName"),
                intent.getStringExtra("GroupMessageFromId"),
                intent.getStringExtra("GroupMessageFromImage"),
                false, false);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getCreated() {
        return created;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserImageId() {
        return userImageId;
    }

    public void setUserImageId(String userImageId) {
        this.userImageId = userImageId;
    }

    public boolean isMine() {
        return isMine;
    }

    public void setMine(boolean mine) {
        isMine = mine;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setLoading(boolean loading) {
        isLoading = loading;
    }

    public File getFile() {
        return filePath != null ? new File(filePath) : null;
    }

    public long getFileLength() {
        return fileLength;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isLastRead() {
        return isLastRead;
    }

    public void setLastRead(boolean lastRead) {
        isLastRead = lastRead;
    }

    public boolean isTranslated() {
        return isTranslated;
    }

    public void setTranslated(boolean translated) {
        isTranslated = translated;
    }

    public String getTranslatedDescription() {
        return translatedDescription;
    }

    public void setTranslatedDescription(String translatedDescription) {
        this.translatedDescription = translatedDescription;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public List<UserLink> getUserLinks() {
        return userLinks;
    }

    public void setUserLinks(List<UserLink> userLinks) {
        this.userLinks = userLinks;
    }

    @Override
    public String toString() {
        return "ConversationMessage{id='" + id + "', type='" + type + "', created='" + created
                + "', userId='" + userId + "', isMine=" + isMine + '}';
    }
}
