/*
 * Holds a team's aggregate statistics as Gson-mapped fields: an overall record with best and worst
 * innings, batting counts, bowling counts, and a list of top player names. The four parts are
 * inner (non-static) classes, so each Overall, Batting, Bowling or InnerInning needs an enclosing
 * TeamStats to be created, which the int constructor supplies implicitly. Equality is value-based
 * all the way down: TeamStats compares its four parts, and each inner class compares its own
 * fields, so two separately built instances with the same numbers and names are equal and hash
 * alike. getTopPlayerNamesString turns the name list into one display line.
 */
package com.fentenex.core.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Java serialization needs every field's type to be serializable, and all four inner classes
 * implement Serializable for that reason; an inner instance also carries its enclosing TeamStats
 * along.
 */
public class TeamStats implements Serializable {
    /**
     * Filled from the "overall" key; when the key is absent it stays null, and equals, hashCode
     * and toString all accept null here.
     */
    @SuppressWarnings("unused")
    @SerializedName("overall")
    private Overall overall;
    @SuppressWarnings("unused")
    @SerializedName("batting")
    private Batting batting;
    @SuppressWarnings("unused")
    @SerializedName("bowling")
    private Bowling bowling;
    /**
     * The list is stored as given and not copied, so later changes to the caller's list show up
     * here and in equals.
     */
    @SuppressWarnings("unused")
    @SerializedName("top_players")
    private List<String> topPlayerNames;

    public TeamStats(Overall overall, Batting batting, Bowling bowling, List<String> topPlayerNames) {
        this.overall = overall;
        this.batting = batting;
        this.bowling = bowling;
        this.topPlayerNames = topPlayerNames;
    }

    /**
     * Builds a filled-in instance from one number: every count in Overall, Batting and Bowling is
     * set to initial, the two innings get fixed match names with result text such as "VAL = 7" for
     * initial 7, and four fixed names are added.
     */
    public TeamStats(int initial) {
        // The inner constructors run with this TeamStats as their enclosing instance, which is
        // what lets them be called here without an explicit outer reference.
        overall = new Overall(initial, initial, initial, new InnerInning("Best Game name", "VAL = " + initial)
                , new InnerInning("Worst Game name", "VAL = " + initial));
        batting = new Batting(initial, initial, initial);
        bowling = new Bowling(initial, initial, initial);
        // A fresh mutable ArrayList, so callers can add to or remove from the list returned by
        // getTopPlayerNames.
        topPlayerNames = new ArrayList<String>();
        topPlayerNames.add("Albert");
        topPlayerNames.add("Benjy");
        topPlayerNames.add("Corky");
        topPlayerNames.add("Diamond Dave");
    }

    public Overall getOverall() {
        return overall;
    }

    public void setOverall(Overall overall) {
        this.overall = overall;
    }

    public Batting getBatting() {
        return batting;
    }

    public void setBatting(Batting batting) {
        this.batting = batting;
    }

    public Bowling getBowling() {
        return bowling;
    }

    public void setBowling(Bowling bowling) {
        this.bowling = bowling;
    }

    public List<String> getTopPlayerNames() {
        return topPlayerNames;
    }

    /**
     * Returns "" for a null or empty list, otherwise the names joined with a comma and a space,
     * e.g. [A, B, C] gives "A, B, C".
     */
    public String getTopPlayerNamesString() {
        return (topPlayerNames != null && topPlayerNames.size() > 0)? TextUtils.join(", ", topPlayerNames) : "";
    }

    public void setTopPlayerNames(List<String> topPlayerNames) {
        this.topPlayerNames = topPlayerNames;
    }

    /**
     * Requires the exact same class, then compares each of the four parts with null equal only to
     * null; list equality is order-sensitive, so the same names in another order make two stats
     * unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TeamStats teamStats = (TeamStats) o;

        if (overall != null ? !overall.equals(teamStats.overall) : teamStats.overall != null) return false;
        if (batting != null ? !batting.equals(teamStats.batting) : teamStats.batting != null) return false;
        if (bowling != null ? !bowling.equals(teamStats.bowling) : teamStats.bowling != null) return false;
        return topPlayerNames != null ? topPlayerNames.equals(teamStats.topPlayerNames) : teamStats.topPlayerNames == null;

    }

    /**
     * Folds the four parts with the multiply-by-31 scheme, using 0 for null, so it agrees with
     * equals.
     */
    @Override
    public int hashCode() {
        int result = overall != null ? overall.hashCode() : 0;
        result = 31 * result + (batting != null ? batting.hashCode() : 0);
        result = 31 * result + (bowling != null ? bowling.hashCode() : 0);
        result = 31 * result + (topPlayerNames != null ? topPlayerNames.hashCode() : 0);
        return result;
    }

    /**
     * Overall, Batting and Bowling do not override toString, so they print in Object's default
     * class-and-hash form; only the innings inside them and the name list would show contents.
     */
    @Override
    public String toString() {
        return "TeamStats{" +
                "overall=" + overall +
                ", batting=" + batting +
                ", bowling=" + bowling +
                ", topPlayerNames=" + topPlayerNames +
                '}';
    }
    /**
     * Won-lost record plus best and worst innings read from "highest_inning" and "lowest_inning";
     * nothing here checks that wons and losts add up to matches.
     */
    public class Overall implements Serializable {
        @SuppressWarnings("unused")
        @SerializedName("matches")
        private int matches;
        @SuppressWarnings("unused")
        @SerializedName("wons")
        private int wons;
        @SuppressWarnings("unused")
        @SerializedName("losts")
        private int losts;
        @SuppressWarnings("unused")
        @SerializedName("highest_inning")
        private InnerInning highest;
        @SuppressWarnings("unused")
        @SerializedName("lowest_inning")
        private InnerInning lowest;

        public Overall(int matches, int wons, int losts, InnerInning highest, InnerInning lowest) {
            this.matches = matches;
            this.wons = wons;
            this.losts = losts;
            this.highest = highest;
            this.lowest = lowest;
        }

        public int getMatches() {
            return matches;
        }

        public void setMatches(int matches) {
            this.matches = matches;
        }

        public int getWons() {
            return wons;
        }

        public void setWons(int wons) {
            this.wons = wons;
        }

        public int getLosts() {
            return losts;
        }

        public void setLosts(int losts) {
            this.losts = losts;
        }

        public InnerInning getHighest() {
            return highest;
        }

        public void setHighest(InnerInning highest) {
            this.highest = highest;
        }

        public InnerInning getLowest() {
            return lowest;
        }

        public void setLowest(InnerInning lowest) {
            this.lowest = lowest;
        }

        /**
         * The getClass test means only another Overall can match; the enclosing TeamStats is not
         * compared, and the innings go through Objects.equals, which handles null.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Overall other = (Overall) o;
            return matches == other.matches && wons == other.wons && losts == other.losts
                    && Objects.equals(highest, other.highest) && Objects.equals(lowest, other.lowest);
        }

        @Override
        public int hashCode() {
            return Objects.hash(matches, wons, losts, highest, lowest);
        }
    }

    /**
     * Bowling counts under the keys total, runs and wickets; equals and hashCode cover all three.
     */
    public class Bowling implements Serializable {
        @SuppressWarnings("unused")
        @SerializedName("total")
        private int total;
        @SuppressWarnings("unused")
        @SerializedName("runs")
        private int runs;
        @SuppressWarnings("unused")
        @SerializedName("wickets")
        private int wickets;

        public Bowling(int total, int runs, int wickets) {
            this.total = total;
            this.runs = runs;
            this.wickets = wickets;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public int getRuns() {
            return runs;
        }

        public void setRuns(int runs) {
            this.runs = runs;
        }

        public int getWickets() {
            return wickets;
        }

        public void setWickets(int wickets) {
            this.wickets = wickets;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Bowling other = (Bowling) o;
            return total == other.total && runs == other.runs && wickets == other.wickets;
        }

        @Override
        public int hashCode() {
            return Objects.hash(total, runs, wickets);
        }
    }

    /**
     * Batting counts under the keys total, fours and sixes; the "total" key name is shared with
     * Bowling, but each maps into its own object.
     */
    public class Batting implements Serializable {
        @SuppressWarnings("unused")
        @SerializedName("total")
        private int total;
        @SuppressWarnings("unused")
        @SerializedName("fours")
        private int fours;
        @SuppressWarnings("unused")
        @SerializedName("sixes")
        private int sixes;

        public Batting(int total, int fours, int sixes) {
            this.total = total;
            this.fours = fours;
            this.sixes = sixes;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public int getFours() {
            return fours;
        }

        public void setFours(int fours) {
            this.fours = fours;
        }

        public int getSixes() {
            return sixes;
        }

        public void setSixes(int sixes) {
            this.sixes = sixes;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Batting other = (Batting) o;
            return total == other.total && fours == other.fours && sixes == other.sixes;
        }

        @Override
        public int hashCode() {
            return Objects.hash(total, fours, sixes);
        }
    }

    /**
     * One named match result, used for both the highest and lowest entries of Overall.
     */
    public class InnerInning implements Serializable {
        @SuppressWarnings("unused")
        @SerializedName("match_name")
        private String matchName;
        @SuppressWarnings("unused")
        @SerializedName("result")
        private String result;

        public InnerInning(String matchName, String result) {
            this.matchName = matchName;
            this.result = result;
        }

        public String getMatchName() {
            return matchName;
        }

        public void setMatchName(String matchName) {
            this.matchName = matchName;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        /**
         * Prints as "name, result", e.g. "Best Game name, VAL = 3" for an instance built by
         * TeamStats(3); a null field prints as "null".
         */
        @Override
        public String toString() {
            return matchName + ", " + result;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            InnerInning other = (InnerInning) o;
            return Objects.equals(matchName, other.matchName) && Objects.equals(result, other.result);
        }

        @Override
        public int hashCode() {
            return Objects.hash(matchName, result);
        }
    }
}
