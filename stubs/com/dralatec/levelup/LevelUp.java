package com.dralatec.levelup;

import android.content.Context;
import android.content.SharedPreferences;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.levelup.events.LevelUpInitializedEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the LevelUp library: keeps the game's model and one JSON progress state in the
 * default KeyValueStorage. The state has the sections "levels", "missions", "scores" and
 * "worlds", each mapping an id to its values (see the readers in levelup.data).
 */
public class LevelUp {

    private static final String TAG = "DRALATEC LevelUp";
    private static final String MODEL_KEY = "dralatec.levelup.model";
    private static final String STATE_KEY = "dralatec.levelup.state";

    /**
     * Stores the model and flags it for Highway to send, then reports LevelUp ready.
     */
    public static void initialize(String modelJson) {
        KeyValueStorage.setValue(MODEL_KEY, modelJson);
        SharedPreferences.Editor editor = DralatecApp.getAppContext()
                .getSharedPreferences("store.prefs", Context.MODE_PRIVATE).edit();
        editor.putBoolean("com.dralatec.HWMetaLevelUp", true);
        editor.commit();
        BusProvider.getInstance().post(new LevelUpInitializedEvent());
    }

    /**
     * @return the stored state, or an empty object when none is stored.
     */
    public static JSONObject getLevelUpState() {
        String state = KeyValueStorage.getValue(STATE_KEY);
        if (state != null) {
            try {
                return new JSONObject(state);
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "Stored state is not valid JSON: " + e.getMessage());
            }
        }
        return new JSONObject();
    }

    /**
     * Replaces the whole state.
     *
     * @return false when no state is given.
     */
    public static boolean resetLevelUpState(JSONObject state) {
        if (state == null) {
            return false;
        }
        KeyValueStorage.setValue(STATE_KEY, state.toString());
        return true;
    }
}
