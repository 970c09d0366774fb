package com.fentenex.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A player row of a scoreboard innings, the part batsmen and bowlers share: name, user id and
 * runs. A row whose user id is "batsman" or "bowler" is the column header of that part.
 * Parcelable because the scoreboard's expandable groups require it of their items; the adapter
 * never parcels the groups, so no CREATOR is needed.
 */
public class BasePlayer implements Parcelable {

    @SerializedName("name")
    private String name;

    @SerializedName("user_id")
    private String userId;

    @SerializedName("runs")
    private int runs;

    public BasePlayer(String name, String userId) {
        this.name = name;
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public String getUserId() {
        return userId;
    }

    public int getRuns() {
        return runs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(userId);
        dest.writeInt(runs);
    }
}
