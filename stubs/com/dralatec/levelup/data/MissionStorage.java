package com.dralatec.levelup.data;

import com.dralatec.levelup.LevelUp;

import org.json.JSONObject;

/**
 * Stand-in for the LevelUp library's mission storage: reads the "missions" section of the LevelUp
 * state, {id: {timesCompleted}}. A mission is completed while timesCompleted is above 0.
 */
public class MissionStorage {

    public static int getTimesCompleted(String missionId) {
        JSONObject missions = LevelUp.getLevelUpState().optJSONObject("missions");
        JSONObject mission = missions == null ? null : missions.optJSONObject(missionId);
        return mission == null ? 0 : mission.optInt("timesCompleted");
    }

    public static boolean isCompleted(String missionId) {
        return getTimesCompleted(missionId) > 0;
    }
}
