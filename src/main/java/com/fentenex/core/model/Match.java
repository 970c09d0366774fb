/*
 * Models one match entry parsed by Gson, with two Team sides, a status taken from the three
 * MATCH_STATUS constants, and display strings such as time, title and over. orderTeams and
 * orderTeamsCSA reorder the sides so that the team picked by the status, or by the first-team
 * flag, ends up in teamA; callers need both teams set and, for orderTeams, the status already in
 * place. equals, hashCode and toString leave out label, so two matches that differ only in label
 * compare equal and hash alike.
 */
package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Match implements Serializable {

    /**
     * The three values orderTeams switches on; any other status leaves the teams untouched.
     */
    public static final int MATCH_STATUS_PENDING = 0;
    public static final int MATCH_STATUS_STARTED = 1;
    public static final int MATCH_STATUS_ENDED   = 2;

    @SerializedName("key")
    private String key;
    @SerializedName("status")
    private int status;
    @SerializedName("is_break")
    private boolean gameOnBreak;
    @SerializedName("is_superover")
    private boolean isSuperOver;
    @SerializedName("team_a")
    private Team teamA;
    @SerializedName("team_b")
    private Team teamB;
    @SerializedName("time")
    private String time;
    @SerializedName("label")
    private String label;
    @SerializedName("title")
    private String title;
    @SerializedName("over")
    private String over;
    @SerializedName("live_score_url")
    private String scoreUrl;

    private int index;

    public Match() {
    }

    /**
     * Builds a time-marker entry: key is the fixed string TIME and only time and title are set, so
     * status stays 0, which equals MATCH_STATUS_PENDING.
     */
    public Match(String time, String title) {
        this.key = "TIME";
        this.time = time;
        this.title = title;
    }

    /**
     * Sets only the key; every other field stays null, 0 or false.
     */
    public Match(String key) {
        this.key = key;
    }

    /**
     * Same as the next constructor except that it has no label, so label stays null.
     */
    public Match(String key, int status, boolean gameOnBreak, boolean superOver, Team teamA, Team teamB, String time, String title, String over,
            String scoreUrl, int index) {
        this.key = key;
        this.status = status;
        this.gameOnBreak = gameOnBreak;
        this.isSuperOver = superOver;
        this.teamA = teamA;
        this.teamB = teamB;
        this.time = time;
        this.title = title;
        this.over = over;
        this.scoreUrl = scoreUrl;
        this.index = index;
    }

    public Match(String key, int status, boolean gameOnBreak, boolean superOver, Team teamA, Team teamB, String time, String label, String title,
            String over, String scoreUrl, int index) {
        this.key = key;
        this.status = status;
        this.gameOnBreak = gameOnBreak;
        this.isSuperOver = superOver;
        this.teamA = teamA;
        this.teamB = teamB;
        this.time = time;
        this.label = label;
        this.title = title;
        this.over = over;
        this.scoreUrl = scoreUrl;
        this.index = index;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isGameOnBreak() {
        return gameOnBreak;
    }

    public void setGameOnBreak(boolean gameOnBreak) {
        this.gameOnBreak = gameOnBreak;
    }

    public boolean isSuperOver() {
        return isSuperOver;
    }

    public void setSuperOver(boolean superOver) {
        isSuperOver = superOver;
    }

    public Team getTeamA() {
        return teamA;
    }

    public void setTeamA(Team teamA) {
        this.teamA = teamA;
    }

    public Team getTeamB() {
        return teamB;
    }

    public void setTeamB(Team teamB) {
        this.teamB = teamB;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getOver() {
        return over;
    }

    public void setOver(String over) {
        this.over = over;
    }

    public String getScoreUrl() {
        return scoreUrl;
    }

    public void setScoreUrl(String scoreUrl) {
        this.scoreUrl = scoreUrl;
    }

    /**
     * Moves the team that the current status favours into teamA: the home team while pending, the
     * batting team while started, and the winner once ended. A swap happens only when teamB has
     * the flag and teamA lacks it, so when both or neither have it the order stays as it is. For
     * example, with status 1, teamA not batting and teamB batting, the sides swap. The old teamA
     * reaches teamB through Team.clone().
     */
    public void orderTeams() {
        if (teamA == null || teamB == null) {
            return;
        }
        switch (status) {
            case MATCH_STATUS_PENDING:
                if (teamB.isHomeTeam() && !teamA.isHomeTeam()) {
                    Team swap = teamA.clone();
                    teamA = teamB;
                    teamB = swap;
                }
                break;
            case MATCH_STATUS_STARTED:
                if (teamB.isBatting() && !teamA.isBatting()) {
                    Team swap = teamA.clone();
                    teamA = teamB;
                    teamB = swap;
                }
                break;
            case MATCH_STATUS_ENDED:
                if (teamB.isWinner() && !teamA.isWinner()) {
                    Team swap = teamA.clone();
                    teamA = teamB;
                    teamB = swap;
                }
                break;
        }
    }

    /**
     * Uses the same swap rule keyed on isFirstTeam and ignores status: teamB moves to the front
     * only when it is flagged first and teamA is not.
     */
    public void orderTeamsCSA() {
        if (teamA == null || teamB == null) {
            return;
        }
        if (teamB.isFirstTeam() && !teamA.isFirstTeam()) {
            Team swap = teamA.clone();
            teamA = teamB;
            teamB = swap;
        }
    }

    /**
     * Compares primitives first, then strings and teams null-safely, with the teams going through
     * Team.equals; label is not compared, and the getClass() check keeps subclass instances
     * unequal to a plain Match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Match match = (Match) o;

        if (status != match.status) {
            return false;
        }
        if (gameOnBreak != match.gameOnBreak) {
            return false;
        }
        if (isSuperOver != match.isSuperOver) {
            return false;
        }
        if (index != match.index) {
            return false;
        }
        if (key != null ? !key.equals(match.key) : match.key != null) {
            return false;
        }
        if (teamA != null ? !teamA.equals(match.teamA) : match.teamA != null) {
            return false;
        }
        if (teamB != null ? !teamB.equals(match.teamB) : match.teamB != null) {
            return false;
        }
        if (time != null ? !time.equals(match.time) : match.time != null) {
            return false;
        }
        if (title != null ? !title.equals(match.title) : match.title != null) {
            return false;
        }
        if (over != null ? !over.equals(match.over) : match.over != null) {
            return false;
        }
        return scoreUrl != null ? scoreUrl.equals(match.scoreUrl) : match.scoreUrl == null;
    }

    /**
     * Folds the same eleven fields that equals compares, multiplying by 31 at each step, so
     * matches that differ only in label hash alike; null fields add 0, and booleans add 1 or 0.
     */
    @Override
    public int hashCode() {
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + status;
        result = 31 * result + (gameOnBreak ? 1 : 0);
        result = 31 * result + (isSuperOver ? 1 : 0);
        result = 31 * result + (teamA != null ? teamA.hashCode() : 0);
        result = 31 * result + (teamB != null ? teamB.hashCode() : 0);
        result = 31 * result + (time != null ? time.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (over != null ? over.hashCode() : 0);
        result = 31 * result + (scoreUrl != null ? scoreUrl.hashCode() : 0);
        result = 31 * result + index;
        return result;
    }

    /**
     * Prints the same fields that equals compares, so label never appears in the output.
     */
    @Override
    public String toString() {
        return "Match{" +
                "key='" + key + '\'' +
                ", status=" + status +
                ", gameOnBreak=" + gameOnBreak +
                ", isSuperOver=" + isSuperOver +
                ", teamA=" + teamA +
                ", teamB=" + teamB +
                ", time='" + time + '\'' +
                ", title='" + title + '\'' +
                ", over='" + over + '\'' +
                ", scoreUrl='" + scoreUrl + '\'' +
                ", index=" + index +
                '}';
    }
}
