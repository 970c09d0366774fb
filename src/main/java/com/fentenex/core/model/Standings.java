package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The league table, parsed by Gson from api/Matches/GetStandings: its name and the team rows in
 * rank order.
 */
public class Standings {

    @SerializedName("name")
    private String name;

    @SerializedName("standings")
    private List<Standing> standings = new ArrayList<>();

    public String getName() {
        return name;
    }

    public List<Standing> getStandings() {
        return standings;
    }

    @Override
    public String toString() {
        return "Standings{name='" + name + "', standings=" + (standings != null ? standings.size() : 0) + '}';
    }
}
