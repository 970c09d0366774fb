package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The season schedule, parsed by Gson from api/Matches/GetSeasonSchedule.
 */
public class Matches {

    @SerializedName("matches")
    private List<Match> matches;

    public List<Match> getMatches() {
        return matches;
    }
}
