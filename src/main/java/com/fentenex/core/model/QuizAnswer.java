package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One answer of a quiz post: its text, an optional image id and the share of votes it got.
 */
public class QuizAnswer implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("text")
    private String text;

    @SerializedName("image")
    private String image;

    @SerializedName("percentage")
    private int percentage;

    public String getText() {
        return text;
    }

    public String getImage() {
        return image;
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }
}
