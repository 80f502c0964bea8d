package com.dralatec.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Stand-in for the core library's reward storage. All rewards live in one JSON state in the
 * default KeyValueStorage, keyed by reward id:
 * {"rewardId": {"timesGiven": 2, "lastGiven": 1700000000000, "lastSeqIdxGiven": 1}}.
 * A missing field reads as 0 (lastSeqIdxGiven as -1). resetRewardsState replaces the whole state.
 */
public class RewardStorage {

    private static final String STATE_KEY = "dralatec.rewards.state";

    public static int getTimesGiven(String rewardId) {
        return reward(rewardId).optInt("timesGiven", 0);
    }

    public static long getLastGivenTimeMillis(String rewardId) {
        return reward(rewardId).optLong("lastGiven", 0);
    }

    public static int getLastSeqIdxGiven(String rewardId) {
        return reward(rewardId).optInt("lastSeqIdxGiven", -1);
    }

    public static JSONObject getRewardsState() {
        String stateStr = KeyValueStorage.getValue(STATE_KEY);
        if (stateStr == null) {
            return new JSONObject();
        }
        try {
            return new JSONObject(stateStr);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Stores state as the rewards state. Fails (and keeps the old state) when an entry is not
     * an object.
     */
    public static boolean resetRewardsState(JSONObject state) {
        Iterator<String> keys = state.keys();
        while (keys.hasNext()) {
            if (state.optJSONObject(keys.next()) == null) {
                return false;
            }
        }
        KeyValueStorage.setValue(STATE_KEY, state.toString());
        return true;
    }

    private static JSONObject reward(String rewardId) {
        JSONObject reward = getRewardsState().optJSONObject(rewardId);
        return reward != null ? reward : new JSONObject();
    }
}
