/*
 * Syncs LevelUp progression under the "progression" key via LevelUp.getLevelUpState and
 * resetLevelUpState, and mirrors LevelUp bus events as named state sync events. Both readiness
 * flags wait for LevelUpInitializedEvent. Until then the local state reads as empty and sendEvent
 * drops every event. Each handler builds a small JSON payload keyed by the event's id and adds
 * current values from the score, world and level storages where relevant. It sends the payload
 * even if building it failed part way.
 */
package com.dralatec.sync.component;

import com.dralatec.DralatecUtils;
import com.dralatec.levelup.LevelUp;
import com.dralatec.levelup.data.LevelStorage;
import com.dralatec.levelup.data.ScoreStorage;
import com.dralatec.levelup.data.WorldStorage;
import com.dralatec.levelup.events.GateClosedEvent;
import com.dralatec.levelup.events.GateOpenedEvent;
import com.dralatec.levelup.events.LastCompletedInnerWorldChanged;
import com.dralatec.levelup.events.LatestScoreChangedEvent;
import com.dralatec.levelup.events.LevelEndedEvent;
import com.dralatec.levelup.events.LevelStartedEvent;
import com.dralatec.levelup.events.LevelUpInitializedEvent;
import com.dralatec.levelup.events.MissionCompletedEvent;
import com.dralatec.levelup.events.MissionCompletionRevokedEvent;
import com.dralatec.levelup.events.ScoreRecordChangedEvent;
import com.dralatec.levelup.events.WorldAssignedRewardEvent;
import com.dralatec.levelup.events.WorldCompletedEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

public class LevelUpSyncComponent extends BaseSyncComponent {

    private static final String TAG = "DRALATEC LevelUpSyncComponent";

    /**
     * Names passed to GrowSync.sendStateSyncEvent as the event name.
     */
    private static final String SYNC_GATE_OPENED = "sync_gate_opened";
    private static final String SYNC_GATE_CLOSED = "sync_gate_closed";
    private static final String SYNC_LEVEL_ENDED = "sync_level_ended";
    private static final String SYNC_LEVEL_STARTED = "sync_level_started";
    private static final String SYNC_MISSION_COMPLETED = "sync_mission_completed";
    private static final String SYNC_MISSION_COMPLETION_REVOKED = "sync_mission_completion_revoked";
    private static final String SYNC_SCORE_LATEST_CHANGED = "sync_score_latest_changed";
    private static final String SYNC_SCORE_RECORD_CHANGED = "sync_score_record_changed";
    private static final String SYNC_WORLD_COMPLETED = "sync_world_completed";
    private static final String SYNC_WORLD_ASSIGNED_REWARD = "sync_world_assigned_reward";
    private static final String SYNC_LAST_COMPLETED_INNER_WORLD_CHANGED = "sync_last_completed_inner_world_changed";

    @Override
    public String getComponentName() {
        return "levelup";
    }

    @Override
    protected String getStateKey() {
        return "progression";
    }

    @Override
    protected boolean applyMetaData(JSONObject metaData, long lastUpdate) {
        // Stores nothing and reports success, so updateMetaData returns FINISHED_UPDATED whenever
        // a "levelup" section arrives.
        return true;
    }

    @Override
    protected JSONObject loadLocalState() {
        return LevelUp.getLevelUpState();
    }

    @Override
    protected boolean resetState(JSONObject state) {
        return LevelUp.resetLevelUpState(state);
    }

    //
    // LevelUp Event Handlers
    //

    @Subscribe @SuppressWarnings("unused")
    public void onLevelUpInitialized(LevelUpInitializedEvent event) {
        DralatecUtils.LogDebug(TAG, "LevelUp Ready");

        // markReady runs first, so checkComponentsReady is called before finalizeMetaDataSync.
        // Events received before this handler runs have already been dropped.
        markReady();
        setMetaDataReady(true);
    }

    @Subscribe @SuppressWarnings("unused")
    public void onGateOpenedEvent(GateOpenedEvent event) {
        // Payload is {"id": gateId}. The closed, level, and mission handlers below use the same
        // one-key shape.
        JSONObject eventExtraInfo = new JSONObject();
        try {
            eventExtraInfo.put("id", event.GateId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_gate_opened");
        }

        sendEvent(SYNC_GATE_OPENED, eventExtraInfo);
    }

    @Subscribe @SuppressWarnings("unused")
    public void onGateClosedEvent(GateClosedEvent event) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            eventExtraInfo.put("id", event.GateId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_gate_opened");
        }
        sendEvent(SYNC_GATE_CLOSED, eventExtraInfo);
    }

    @Subscribe @SuppressWarnings("unused")
    public void onLevelEndedEvent(LevelEndedEvent event) {
        // Only the level id is sent; timing for a finished level is reported through
        // onWorldCompletedEvent.
        JSONObject eventExtraInfo = new JSONObject();
        try {
            eventExtraInfo.put("id", event.LevelId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_level_ended");
        }
        sendEvent(SYNC_LEVEL_ENDED, eventExtraInfo);
    }

    @Subscribe @SuppressWarnings("unused")
    public void onLevelStartedEvent(LevelStartedEvent event) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            eventExtraInfo.put("id", event.LevelId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_level_started");
        }
        sendEvent(SYNC_LEVEL_STARTED, eventExtraInfo);
    }

    @Subscribe @SuppressWarnings("unused")
    public void onMissionCompletedEvent(MissionCompletedEvent event) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            eventExtraInfo.put("id", event.MissionId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_mission_completed");
        }
        sendEvent(SYNC_MISSION_COMPLETED, eventExtraInfo);
    }

    @Subscribe @SuppressWarnings("unused")
    public void onMissionCompletionRevokedEvent(MissionCompletionRevokedEvent event) {
        // Uses the same "id" key as onMissionCompletedEvent; the server tells the two apart by
        // event name.
        JSONObject eventExtraInfo = new JSONObject();
        try {
            eventExtraInfo.put("id", event.MissionId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_mission_completion_revoked");
        }
        sendEvent(SYNC_MISSION_COMPLETION_REVOKED, eventExtraInfo);
    }

    @Subscribe @SuppressWarnings("unused")
    public void onLatestScoreChangedEvent(LatestScoreChangedEvent event) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            eventExtraInfo.put("id", event.ScoreId);
            // The score is read from ScoreStorage when the event is handled, not carried by the
            // event.
            eventExtraInfo.put("latestScore", ScoreStorage.getLatestScore(event.ScoreId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_score_latest_changed");
        }
        sendEvent(SYNC_SCORE_LATEST_CHANGED, eventExtraInfo);
    }

    @Subscribe @SuppressWarnings("unused")
    public void onScoreRecordChangedEvent(ScoreRecordChangedEvent event) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            eventExtraInfo.put("id", event.ScoreId);
            // Same pattern as the latest-score handler, but it reads and sends the record score
            // under "recordScore".
            eventExtraInfo.put("recordScore", ScoreStorage.getRecordScore(event.ScoreId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_score_record_changed");
        }
        sendEvent(SYNC_SCORE_RECORD_CHANGED, eventExtraInfo);
    }

    @Subscribe @SuppressWarnings("unused")
    public void onWorldCompletedEvent(WorldCompletedEvent event) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            eventExtraInfo.put("id", event.WorldId);
            // "isCompleted" is read back from WorldStorage rather than assumed true.
            eventExtraInfo.put("isCompleted", WorldStorage.isCompleted(event.WorldId));

            boolean isLevel = WorldStorage.isLevel(event.WorldId);
            // "isLevel" is written only when true. Levels also get the last, slowest and fastest
            // durations in milliseconds, while other worlds send only id and isCompleted.
            if (isLevel) {
                eventExtraInfo.put("isLevel", isLevel);
                eventExtraInfo.put("last", LevelStorage.getLastDurationMillis(event.WorldId));
                eventExtraInfo.put("slowest", LevelStorage.getSlowestDurationMillis(event.WorldId));
                eventExtraInfo.put("fastest", LevelStorage.getFastestDurationMillis(event.WorldId));
            }
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_world_completed");
        }
        sendEvent(SYNC_WORLD_COMPLETED, eventExtraInfo);
    }

    @Subscribe @SuppressWarnings("unused")
    public void onWorldAssignedRewardEvent(WorldAssignedRewardEvent event) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            // This payload uses "worldId" rather than "id". The reward id is read from
            // WorldStorage.
            eventExtraInfo.put("worldId", event.WorldId);
            eventExtraInfo.put("rewardId", WorldStorage.getAssignedReward(event.WorldId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_world_assigned_reward");
        }
        sendEvent(SYNC_WORLD_ASSIGNED_REWARD, eventExtraInfo);
    }

    @Subscribe @SuppressWarnings("unused")
    public void onLastCompletedInnerWorldChanged(LastCompletedInnerWorldChanged event) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            // Both ids come straight from the event; no storage is read.
            eventExtraInfo.put("id", event.WorldId);
            eventExtraInfo.put("lastCompletedInnerWorld", event.InnerWorldId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_last_completed_inner_world_changed");
        }
        sendEvent(SYNC_LAST_COMPLETED_INNER_WORLD_CHANGED, eventExtraInfo);
    }
}
