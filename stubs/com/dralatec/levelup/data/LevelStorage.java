package com.dralatec.levelup.data;

import com.dralatec.levelup.LevelUp;

import org.json.JSONObject;

/**
 * Stand-in for the LevelUp library's level storage: reads the "levels" section of the LevelUp
 * state, {id: {timesStarted, timesPlayed, lastDurationMillis, fastestDurationMillis,
 * slowestDurationMillis}}. Missing values read as 0.
 */
public class LevelStorage {

    public static int getTimesStarted(String levelId) {
        return level(levelId).optInt("timesStarted");
    }

    public static int getTimesPlayed(String levelId) {
        return level(levelId).optInt("timesPlayed");
    }

    public static long getLastDurationMillis(String levelId) {
        return level(levelId).optLong("lastDurationMillis");
    }

    public static long getFastestDurationMillis(String levelId) {
        return level(levelId).optLong("fastestDurationMillis");
    }

    public static long getSlowestDurationMillis(String levelId) {
        return level(levelId).optLong("slowestDurationMillis");
    }

    private static JSONObject level(String levelId) {
        JSONObject levels = LevelUp.getLevelUpState().optJSONObject("levels");
        JSONObject level = levels == null ? null : levels.optJSONObject(levelId);
        return level == null ? new JSONObject() : level;
    }
}
