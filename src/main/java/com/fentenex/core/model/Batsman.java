package com.fentenex.core.model;

import android.os.Parcel;

import com.google.gson.annotations.SerializedName;

/**
 * A batsman's line of an innings: balls faced, fours, sixes, strike rate and how he got out
 * (empty while not out).
 */
public class Batsman extends BasePlayer {

    @SerializedName("balls")
    private int balls;

    @SerializedName("fours")
    private int fours;

    @SerializedName("sixes")
    private int sixes;

    @SerializedName("strike_rate")
    private float strikeRate;

    @SerializedName("strike_reason")
    private String strikeReason;

    public Batsman(String name, String userId) {
        super(name, userId);
    }

    public int getBalls() {
        return balls;
    }

    public int getFours() {
        return fours;
    }

    public int getSixes() {
        return sixes;
    }

    public float getStrikeRate() {
        return strikeRate;
    }

    public String getStrikeReason() {
        return strikeReason;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(balls);
        dest.writeInt(fours);
        dest.writeInt(sixes);
        dest.writeFloat(strikeRate);
        dest.writeString(strikeReason);
    }
}
