package com.fentenex.core.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * The quiz part of a quiz post ("quiz_info"): its answers, the vote count and whether the user
 * has voted or the voting is over.
 */
public class QuizXtraData implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("quiz_id")
    private String quizId;

    @SerializedName("answers")
    private QuizAnswer[] answers;

    @SerializedName("total_votes")
    private int totalVotes;

    @SerializedName("is_voted")
    private boolean isVoted;

    @SerializedName("is_expired")
    private boolean isExpired;

    /**
     * Takes the results of a vote reply, which uses the same keys as "quiz_info": the vote count,
     * the expiry and each answer's percentage by position. Keys the reply leaves out keep their
     * current values; voted is stored as given.
     */
    public void updateQuizParams(JSONObject data, boolean voted) {
        totalVotes = data.optInt("total_votes", totalVotes);
        isExpired = data.optBoolean("is_expired", isExpired);
        JSONArray results = data.optJSONArray("answers");
        if (results != null && answers != null) {
            for (int i = 0; i < results.length() && i < answers.length; i++) {
                JSONObject result = results.optJSONObject(i);
                if (result != null && answers[i] != null) {
                    answers[i].setPercentage(result.optInt("percentage", answers[i].getPercentage()));
                }
            }
        }
        isVoted = voted;
    }

    public String getQuizId() {
        return quizId;
    }

    public QuizAnswer[] getAnswers() {
        return answers;
    }

    public int getTotalVotes() {
        return totalVotes;
    }

    public boolean isVoted() {
        return isVoted;
    }

    public void setVoted(boolean voted) {
        isVoted = voted;
    }

    public boolean isExpired() {
        return isExpired;
    }
}
