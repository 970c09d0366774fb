package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An event (a match screening, a meet-up) parsed by Gson from the Events API, passed to the
 * viewers screen as a Serializable extra.
 */
public class Event implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("id")
    private String id;

    @SerializedName("name")
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
