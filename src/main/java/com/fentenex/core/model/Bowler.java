package com.fentenex.core.model;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

/**
 * A bowler's line of an innings: overs, maiden overs, wickets and economy; the runs conceded are
 * the base runs.
 */
public class Bowler extends BasePlayer {

    @SerializedName("overs")
    private String overs;

    @SerializedName("maiden_overs")
    private int maidenOvers;

    @SerializedName("wickets")
    private int wickets;

    @SerializedName("economy")
    private float economy;

    public Bowler(String name, String userId) {
        super(name, userId);
    }

    public String getOvers() {
        return overs;
    }

    public int getMaidenOvers() {
        return maidenOvers;
    }

    public int getWickets() {
        return wickets;
    }

    public float getEconomy() {
        return economy;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(overs);
        dest.writeInt(maidenOvers);
        dest.writeInt(wickets);
        dest.writeFloat(economy);
    }
}
