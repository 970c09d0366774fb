/*
 * Carries one leaderboard game entry whose seven private fields map to JSON keys; the class
 * declares no methods, so Gson and Java serialization, which work on the fields directly, are what
 * read and write them.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LeaderboardGame implements Serializable {

    private static final long serialVersionUID = 4878533010997286348L;

    @SerializedName("sessionId")
    private String sessionId;

    @SerializedName("subId")
    private String subId;

    @SerializedName("gamestate")
    private String gamestate;

    @SerializedName("country")
    private String country;

    @SerializedName("score")
    private int score;

    @SerializedName("gameCode")
    private String gameCode;

    @SerializedName("leaderboardId")
    private String leaderboardId;
}
