package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Where and how to upload one file to S3, parsed by Gson from api/Upload/GetUploadMetadata:
 * session credentials (key, secret, token), region, bucket, the key prefix (path) and the file
 * id the object is stored under. type is the upload type the client asked for (1 story, 2 chat,
 * 3 post, 4 comment, 5 and 6 profile image, 7 group chat, 8 group image), set after parsing.
 */
public class UploadMetadata implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("key")
    private String key;

    @SerializedName("secret")
    private String secret;

    @SerializedName("token")
    private String token;

    @SerializedName("region")
    private String region;

    @SerializedName("bucket")
    private String bucket;

    @SerializedName("path")
    private String path;

    @SerializedName("file_id")
    private String file_id;

    private int type;

    public String getKey() {
        return key;
    }

    public String getSecret() {
        return secret;
    }

    public String getToken() {
        return token;
    }

    public String getRegion() {
        return region;
    }

    public String getBucket() {
        return bucket;
    }

    public String getPath() {
        return path;
    }

    public String getFile_id() {
        return file_id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
