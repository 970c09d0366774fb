package com.fentenex.core.model;

import android.graphics.BitmapFactory;

import java.io.File;

/**
 * The uploaded file as a new post, comment or chat message refers to it: the file id it was
 * stored under, the upload type, its pixel size and the file extension (set when the upload
 * starts).
 */
public class MediaMetadata {

    private String id;
    private int type;
    private int width;
    private int height;
    private String extension;

    public MediaMetadata(String id, int type, int width, int height) {
        this.id = id;
        this.type = type;
        this.width = width;
        this.height = height;
    }

    /**
     * For a post's media: the size is the one the post carries.
     */
    public MediaMetadata(UploadMetadata metadata, FeedItem feedItem) {
        this(metadata.getFile_id(), metadata.getType(), feedItem.getMediaWidth(), feedItem.getMediaHeight());
    }

    /**
     * For a comment's media: the size is the one the comment carries.
     */
    public MediaMetadata(UploadMetadata metadata, Comment comment) {
        this(metadata.getFile_id(), metadata.getType(), comment.getWidth(), comment.getHeight());
    }

    /**
     * For an image file: the size is read from the file's header without decoding the pixels. A
     * file that is missing or no image leaves both at 0.
     */
    public MediaMetadata(File image, String id, int type) {
        this.id = id;
        this.type = type;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), options);
        this.width = Math.max(options.outWidth, 0);
        this.height = Math.max(options.outHeight, 0);
    }

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
