/*
 * Holds one team record as a Gson-mapped bean, where each field is filled from the JSON key named
 * in its @SerializedName annotation, not from its Java name. Score figures such as runs, wickets,
 * overs and crr are kept as the strings received, and nothing here parses them. getShortName falls
 * back to the full name. equals and hashCode agree on the same set of fields, and clone returns a
 * shallow copy.
 */
package com.fentenex.core.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Cloneable is what lets Object.clone in clone() copy the instance instead of throwing.
 */
public class Team implements Serializable,Cloneable {
    @SerializedName("key")
    private String key;
    @SerializedName("name")
    private String name;
    @SerializedName("short_name")
    private String shortName;
    @SerializedName("result")
    private String result;
    /**
     * The JSON key superover_result fills resultSO, and superover_overs fills oversSO. Renaming a
     * Java field does not change the key, but editing the annotation string changes which key is
     * read.
     */
    @SerializedName("superover_result")
    private String resultSO;
    @SerializedName("runs")
    private String runs;
    @SerializedName("wickets")
    private String wickets;
    @SerializedName("overs")
    private String overs;
    @SerializedName("crr")
    private String crr;
    @SerializedName("superover_overs")
    private String oversSO;
    @SerializedName("is_home_team")
    private boolean isHomeTeam;
    @SerializedName("is_winner")
    private boolean isWinner;
    @SerializedName("is_batting")
    private boolean isBatting;
    /**
     * The JSON key display_order is read into this boolean.
     */
    @SerializedName("display_order")
    private boolean isFirstTeam;
    /**
     * Gson can build instances through this no-argument constructor and then set the fields from
     * JSON.
     */
    public Team() {
    }

    /**
     * Fields not passed here (shortName, resultSO, runs, wickets, overs, crr, oversSO and
     * isFirstTeam) stay null or false, so getShortName then returns name.
     */
    public Team(String key, String name, String result, boolean isHomeTeam, boolean isWinner, boolean isBatting) {
        this.key = key;
        this.name = name;
        this.result = result;
        this.isHomeTeam = isHomeTeam;
        this.isWinner = isWinner;
        this.isBatting = isBatting;
    }

    /**
     * Sets all fourteen fields, in the same order as their declarations.
     */
    public Team(String key, String name, String shortName, String result, String resultSO, String runs, String wickets, String overs, String crr, String oversSO, boolean isHomeTeam, boolean isWinner, boolean isBatting, boolean isFirstTeam) {
        this.key = key;
        this.name = name;
        this.shortName = shortName;
        this.result = result;
        this.resultSO = resultSO;
        this.runs = runs;
        this.wickets = wickets;
        this.overs = overs;
        this.crr = crr;
        this.oversSO = oversSO;
        this.isHomeTeam = isHomeTeam;
        this.isWinner = isWinner;
        this.isBatting = isBatting;
        this.isFirstTeam = isFirstTeam;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public boolean isHomeTeam() {
        return isHomeTeam;
    }

    public void setHomeTeam(boolean homeTeam) {
        isHomeTeam = homeTeam;
    }

    public boolean isWinner() {
        return isWinner;
    }

    public void setWinner(boolean winner) {
        isWinner = winner;
    }

    public boolean isBatting() {
        return isBatting;
    }

    public void setBatting(boolean batting) {
        isBatting = batting;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so either falls back to name: with shortName ""
     * and name "Alpha" this returns "Alpha". It returns null only when name is null and shortName
     * is null or empty.
     */
    public String getShortName() {
        return TextUtils.isEmpty(shortName) ? name : shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getRuns() {
        return runs;
    }

    public void setRuns(String runs) {
        this.runs = runs;
    }

    public String getWickets() {
        return wickets;
    }

    public void setWickets(String wickets) {
        this.wickets = wickets;
    }

    public String getCrr() {
        return crr;
    }

    public void setCrr(String crr) {
        this.crr = crr;
    }

    public String getOvers() {
        return overs;
    }

    public void setOvers(String overs) {
        this.overs = overs;
    }

    public String getResultSO() {
        return resultSO;
    }

    public void setResultSO(String resultSO) {
        this.resultSO = resultSO;
    }

    public String getOversSO() {
        return oversSO;
    }

    public void setOversSO(String oversSO) {
        this.oversSO = oversSO;
    }

    public boolean isFirstTeam() {
        return isFirstTeam;
    }

    public void setFirstTeam(boolean firstTeam) {
        isFirstTeam = firstTeam;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Team team = (Team) o;

        if (isHomeTeam != team.isHomeTeam) return false;
        if (isWinner != team.isWinner) return false;
        if (isBatting != team.isBatting) return false;
        if (key != null ? !key.equals(team.key) : team.key != null) return false;
        if (name != null ? !name.equals(team.name) : team.name != null) return false;
        if (shortName != null ? !shortName.equals(team.shortName) : team.shortName != null)
            return false;
        if (result != null ? !result.equals(team.result) : team.result != null) return false;
        if (resultSO != null ? !resultSO.equals(team.resultSO) : team.resultSO != null) return false;
        if (runs != null ? !runs.equals(team.runs) : team.runs != null) return false;
        if (wickets != null ? !wickets.equals(team.wickets) : team.wickets != null) return false;
        if (overs != null ? !overs.equals(team.overs) : team.overs != null) return false;
        if (crr != null ? !crr.equals(team.crr) : team.crr != null) return false;
        return oversSO != null ? oversSO.equals(team.oversSO) : team.oversSO == null;
    }

    @Override
    public int hashCode() {
        int result1 = key != null ? key.hashCode() : 0;
        result1 = 31 * result1 + (name != null ? name.hashCode() : 0);
        result1 = 31 * result1 + (shortName != null ? shortName.hashCode() : 0);
        result1 = 31 * result1 + (result != null ? result.hashCode() : 0);
        result1 = 31 * result1 + (resultSO != null ? resultSO.hashCode() : 0);
        result1 = 31 * result1 + (runs != null ? runs.hashCode() : 0);
        result1 = 31 * result1 + (wickets != null ? wickets.hashCode() : 0);
        result1 = 31 * result1 + (overs != null ? overs.hashCode() : 0);
        result1 = 31 * result1 + (crr != null ? crr.hashCode() : 0);
        result1 = 31 * result1 + (oversSO != null ? oversSO.hashCode() : 0);
        result1 = 31 * result1 + (isHomeTeam ? 1 : 0);
        result1 = 31 * result1 + (isWinner ? 1 : 0);
        result1 = 31 * result1 + (isBatting ? 1 : 0);
        return result1;
    }

    @Override
    public String toString() {
        // Unlike equals, this includes isFirstTeam, and it prints the raw shortName field rather
        // than the value getShortName falls back to.
        return "Team{" +
                "key='" + key + '\'' +
                ", name='" + name + '\'' +
                ", shortName='" + shortName + '\'' +
                ", result='" + result + '\'' +
                ", resultSO='" + resultSO + '\'' +
                ", runs='" + runs + '\'' +
                ", wickets='" + wickets + '\'' +
                ", overs='" + overs + '\'' +
                ", crr='" + crr + '\'' +
                ", oversSO='" + oversSO + '\'' +
                ", isHomeTeam=" + isHomeTeam +
                ", isWinner=" + isWinner +
                ", isBatting=" + isBatting +
                ", isFirstTeam=" + isFirstTeam +
                '}';
    }

    @Override
    public Team clone() {
        try {
            return (Team) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
