package com.dralatec.levelup.data;

import com.dralatec.levelup.LevelUp;

import org.json.JSONObject;

/**
 * Stand-in for the LevelUp library's world storage: reads the "worlds" section of the LevelUp
 * state, {id: {completed, assignedReward, lastCompletedInnerWorld}} (the last one is what
 * LastCompletedInnerWorldChanged reports; the Highway reads it for friends' states). Levels are
 * worlds too; a world is a level when the "levels" section has its id.
 */
public class WorldStorage {

    public static boolean isCompleted(String worldId) {
        return world(worldId).optBoolean("completed");
    }

    /**
     * @return the id of the reward assigned to the world, or null when none is.
     */
    public static String getAssignedReward(String worldId) {
        return world(worldId).optString("assignedReward", null);
    }

    public static boolean isLevel(String worldId) {
        JSONObject levels = LevelUp.getLevelUpState().optJSONObject("levels");
        return levels != null && levels.has(worldId);
    }

    private static JSONObject world(String worldId) {
        JSONObject worlds = LevelUp.getLevelUpState().optJSONObject("worlds");
        JSONObject world = worlds == null ? null : worlds.optJSONObject(worldId);
        return world == null ? new JSONObject() : world;
    }
}
