package com.dralatec.leaderboards;

import com.dralatec.DralatecUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class holds information for a single user.
 */
public class FriendState {

    /**
     * Constructor.
     *
     * @param payload json representation of a friend state.
     */
    public FriendState(JSONObject payload) {
        // A missing "profileId" gives a non-null default instead of throwing.
        ProfileId = payload.optString("profileId");

        // If "lastCompletedWorlds" is missing or not an object, the map stays empty instead of
        // failing.
        JSONObject lastCompletedJSON = payload.optJSONObject("lastCompletedWorlds");
        if (lastCompletedJSON != null) {
            Iterator<String> iter = lastCompletedJSON.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = lastCompletedJSON.optString(key);
                LastCompletedWorlds.put(key, value);
            }
        }

        JSONObject recordsJSON = payload.optJSONObject("records");
        if (recordsJSON != null) {
            Iterator<String> iter = recordsJSON.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                // Missing or non-numeric record values are stored as 0.0, not skipped.
                Double value = recordsJSON.optDouble(key, 0.0);
                Records.put(key, value);
            }
        }
    }

    /**
     * Converts the state to JSON representation.
     *
     * @return JSON representation of the state.
     */
    public JSONObject toJSONObject() {
        JSONObject res = new JSONObject();

        try {
            res.put("profileId", ProfileId);
            // The maps are wrapped as JSONObjects so they nest as objects.
            res.put("lastCompletedWorlds", new JSONObject(LastCompletedWorlds));
            res.put("records", new JSONObject(Records));
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC FriendState", "Unable to generate JSON from user's state: " + e.getLocalizedMessage());
            // On failure, callers get null rather than a partly filled object.
            return null;
        }

        return res;
    }

    /**
     * The user's profile ID.
     */
    public String ProfileId;

    /**
     * Map between world id and the last completed level for this friend.
     */
    public Map<String, String> LastCompletedWorlds = new HashMap<String, String>();

    /**
     * Map between record id and reached score for this friend.
     */
    public Map<String, Double> Records = new HashMap<String, Double>();
}
