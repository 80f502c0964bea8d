package com.dralatec.levelup.data;

import com.dralatec.levelup.LevelUp;

import org.json.JSONObject;

/**
 * Stand-in for the LevelUp library's score storage: reads the "scores" section of the LevelUp
 * state, {id: {latest, record}}. Missing values read as 0.
 */
public class ScoreStorage {

    public static double getLatestScore(String scoreId) {
        return score(scoreId).optDouble("latest", 0);
    }

    public static double getRecordScore(String scoreId) {
        return score(scoreId).optDouble("record", 0);
    }

    private static JSONObject score(String scoreId) {
        JSONObject scores = LevelUp.getLevelUpState().optJSONObject("scores");
        JSONObject score = scores == null ? null : scores.optJSONObject(scoreId);
        return score == null ? new JSONObject() : score;
    }
}
