package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

/**
 * One team's row of the league table: games played, won and lost, net run rate and points.
 */
public class Standing {

    @SerializedName("team")
    private Team team;

    @SerializedName("played")
    private int played;

    @SerializedName("wins")
    private int wins;

    @SerializedName("loses")
    private int loses;

    @SerializedName("net_run_rate")
    private float netRunRate;

    @SerializedName("points")
    private int points;

    public Team getTeam() {
        return team;
    }

    public int getPlayed() {
        return played;
    }

    public int getWins() {
        return wins;
    }

    public int getLoses() {
        return loses;
    }

    public float getNetRunRate() {
        return netRunRate;
    }

    public int getPoints() {
        return points;
    }
}
