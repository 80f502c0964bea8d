/*
 * Callback contract for highway work: start and finish notices, loaded keys, received event JSON
 * and a sync hook taking a Runnable.
 */
package com.dralatec.highway;

import java.util.List;

import org.json.JSONObject;

public interface HighwayCallback {
    void onStarted();
    void onFinished(boolean finished);
    void onKeysLoaded(List<String> keys);
    void onEventReceived(JSONObject json);
    void syncIfNeeded(Runnable runnable);
}
