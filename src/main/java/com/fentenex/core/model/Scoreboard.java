package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A match scoreboard, parsed by Gson from api/Matches/GetMatchScoreBoard: the match status and
 * its innings, each with its batting and bowling lines.
 */
public class Scoreboard {

    @SerializedName("status")
    private int status;

    @SerializedName("innings")
    private List<Inning> innings;

    public Scoreboard(int status, List<Inning> innings) {
        this.status = status;
        this.innings = innings;
    }

    /**
     * One expandable group per innings, titled with the innings title. Its rows are a "batsman"
     * header row, the batsmen, a "bowler" header row and the bowlers, in that order. Missing
     * innings or lines give no groups or no player rows.
     */
    public List<ExpandableGroup> getInningsExpandable() {
        List<ExpandableGroup> groups = new ArrayList<>();
        if (innings == null) {
            return groups;
        }
        for (Inning inning : innings) {
            if (inning == null) {
                continue;
            }
            List<BasePlayer> rows = new ArrayList<>();
            rows.add(new Batsman("Batsman", "batsman"));
            if (inning.batsmen != null) {
                rows.addAll(inning.batsmen);
            }
            rows.add(new Bowler("Bowler", "bowler"));
            if (inning.bowlers != null) {
                rows.addAll(inning.bowlers);
            }
            groups.add(new ExpandableGroup<>(inning.title, rows));
        }
        return groups;
    }

    @Override
    public String toString() {
        return "Scoreboard{status=" + status + ", innings=" + (innings != null ? innings.size() : 0) + '}';
    }

    /**
     * One innings: its title (for example the batting team) and its lines.
     */
    public static class Inning {

        @SerializedName("title")
        private String title;

        @SerializedName("batsmen")
        private List<Batsman> batsmen;

        @SerializedName("bowlers")
        private List<Bowler> bowlers;
    }
}
