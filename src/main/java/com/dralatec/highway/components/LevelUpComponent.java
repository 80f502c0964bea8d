/*
 * Connects the LevelUp module to the highway layer. It decides whether the stored LevelUp model
 * needs syncing, builds that sync payload, and re-posts each LevelUp bus event as its highway
 * counterpart. onKeysLoaded sets needsSync. The inherited syncIfNeeded then calls buildPayload
 * and, once the server confirms, onPayloadSynced. The @Subscribe handlers receive events only
 * while the inherited onFinished has registered this component on the bus, and each one passes a
 * new event to postEvent.
 */
package com.dralatec.highway.components;

import android.content.SharedPreferences;

import com.dralatec.DralatecApp;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.events.intg.HGateClosedEvent;
import com.dralatec.highway.events.intg.HGateOpenedEvent;
import com.dralatec.highway.events.intg.HLastCompletedInnerWorldChanged;
import com.dralatec.highway.events.intg.HLatestScoreChangedEvent;
import com.dralatec.highway.events.intg.HLevelEndedEvent;
import com.dralatec.highway.events.intg.HLevelStartedEvent;
import com.dralatec.highway.events.intg.HLevelUpInitializedEvent;
import com.dralatec.highway.events.intg.HMissionCompletedEvent;
import com.dralatec.highway.events.intg.HMissionCompletionRevokedEvent;
import com.dralatec.highway.events.intg.HScoreRecordChangedEvent;
import com.dralatec.highway.events.intg.HWorldAssignedRewardEvent;
import com.dralatec.highway.events.intg.HWorldCompletedEvent;
import com.dralatec.levelup.LevelUp;
import com.dralatec.levelup.data.LevelStorage;
import com.dralatec.levelup.data.MissionStorage;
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LevelUpComponent extends BaseHighwayComponent {

    @Override
    public void onKeysLoaded(List<String> keys) {
        // The decision rests only on the key list: if "levelupModel" is among the loaded keys a
        // sync is requested, otherwise any earlier request is dropped. The list must not be null,
        // since contains is called on it directly.
        if (keys.contains("levelupModel")) {
            needsSync = true;
        } else {
            needsSync = false;
        }
    }

    @Override
    protected JSONObject buildPayload() {
        // The model is read from "dralatec.levelup.model" but sent under the payload key
        // "levelupModel".
        String metaData = KeyValueStorage.getValue("dralatec.levelup.model");

        SharedPreferences prefs;
        boolean isInitialized;

        // Any exception while reading the app context or the preferences is logged and gives a
        // null payload. syncIfNeeded then clears needsSync and runs its continuation without
        // syncing.
        try {
            prefs = DralatecApp.getAppContext().getSharedPreferences("store.prefs", 0);
            isInitialized = prefs.getBoolean("com.dralatec.HWMetaLevelUp", false);
        } catch (Exception e) {
            DralatecUtils.LogError("DRALATEC/LevelUpHighwayComponent", "Something happen when tried to get levelup initialization status for HW. error: " + e.getMessage());
            return null;
        }

        // The model is sent only while "com.dralatec.HWMetaLevelUp" is true and a model is stored.
        // Otherwise null is returned and needsSync gets cleared.
        if (isInitialized && metaData != null) {
            JSONObject payload = new JSONObject();
            try {
                // The stored string is parsed so the model is nested as a JSON object, not as a
                // string. If parsing throws, the error is logged and the still-empty payload
                // object is returned, so syncIfNeeded sees a non-null payload and passes it to
                // HighwayCore.sync.
                payload.put("levelupModel", new JSONObject(metaData));
            } catch (JSONException e) {
                DralatecUtils.LogError("DRALATEC/LevelUpHighwayComponent", "Unexpected error while trying to put meta-data into json object.");
            }
            return payload;
        }

        return null;
    }

    /**
     * Called from the sync success callback after needsSync is cleared and before the continuation
     * runnable. commit writes the cleared flag synchronously, so any later buildPayload reads
     * false and returns null until the flag is set to true again.
     */
    @Override
    protected void onPayloadSynced() {
        // The flag is cleared only once the model reached the server, so a failed sync sends it
        // again.
        SharedPreferences.Editor editor = DralatecApp.getAppContext().getSharedPreferences("store.prefs", 0).edit();
        editor.putBoolean("com.dralatec.HWMetaLevelUp", false);
        editor.commit();
    }

    @Override
    public void onEventReceived(JSONObject event) {
        // Hands the event to HighwayUtils.addVersionInfo with the tag "lv" and the fully qualified
        // class name of LevelUp.
        HighwayUtils.addVersionInfo(event, "lv", LevelUp.class.getName());
    }

    @Subscribe
    public void onGateOpenedEvent(GateOpenedEvent event) {
        // The gate handlers forward only the gate id and read nothing from storage.
        postEvent(new HGateOpenedEvent(event.GateId));
    }

    @Subscribe
    public void onGateClosedEvent(GateClosedEvent event) {
        postEvent(new HGateClosedEvent(event.GateId));
    }

    @Subscribe
    public void onLevelEndedEvent(LevelEndedEvent event) {
        // Apart from the level id, every value is read from storage when the event is handled
        // rather than taken from the event, so it reflects whatever the storage holds at that
        // moment.
        postEvent(new HLevelEndedEvent(
                event.LevelId,
                WorldStorage.isCompleted(event.LevelId),
                LevelStorage.getTimesPlayed(event.LevelId),
                LevelStorage.getTimesStarted(event.LevelId),
                LevelStorage.getLastDurationMillis(event.LevelId),
                LevelStorage.getFastestDurationMillis(event.LevelId),
                LevelStorage.getSlowestDurationMillis(event.LevelId)
        ));
    }

    @Subscribe
    public void onLevelStartedEvent(LevelStartedEvent event) {
        // Sends the same play counters and fastest and slowest durations as the ended event, but
        // no completion flag and no last duration.
        postEvent(new HLevelStartedEvent(
                event.LevelId,
                LevelStorage.getTimesPlayed(event.LevelId),
                LevelStorage.getTimesStarted(event.LevelId),
                LevelStorage.getFastestDurationMillis(event.LevelId),
                LevelStorage.getSlowestDurationMillis(event.LevelId)
        ));
    }

    @Subscribe
    public void onMissionCompletedEvent(MissionCompletedEvent event) {
        // Both mission handlers send the stored completion flag and completion count, read at
        // handling time, alongside the mission id.
        postEvent(new HMissionCompletedEvent(
                event.MissionId,
                MissionStorage.isCompleted(event.MissionId),
                MissionStorage.getTimesCompleted(event.MissionId)
        ));
    }

    @Subscribe
    public void onMissionCompletionRevokedEvent(MissionCompletionRevokedEvent event) {
        postEvent(new HMissionCompletionRevokedEvent(
                event.MissionId,
                MissionStorage.isCompleted(event.MissionId),
                MissionStorage.getTimesCompleted(event.MissionId)
        ));
    }

    @Subscribe
    public void onLatestScoreChangedEvent(LatestScoreChangedEvent event) {
        // The latest score here and the record score below each come from ScoreStorage by the
        // event's score id, not from the event itself.
        postEvent(new HLatestScoreChangedEvent(
                event.ScoreId,
                ScoreStorage.getLatestScore(event.ScoreId)));
    }

    @Subscribe
    public void onScoreRecordChangedEvent(ScoreRecordChangedEvent event) {
        postEvent(new HScoreRecordChangedEvent(
                event.ScoreId,
                ScoreStorage.getRecordScore(event.ScoreId)));
    }

    @Subscribe
    public void onWorldAssignedRewardEvent(WorldAssignedRewardEvent event) {
        postEvent(new HWorldAssignedRewardEvent(
                event.WorldId,
                WorldStorage.getAssignedReward(event.WorldId)));
    }

    @Subscribe
    public void onWorldCompletedEvent(WorldCompletedEvent event) {
        postEvent(new HWorldCompletedEvent(
                event.WorldId,
                WorldStorage.isCompleted(event.WorldId)));
    }

    @Subscribe
    public void onLastCompletedInnerWorldChanged(LastCompletedInnerWorldChanged event) {
        // Both ids are copied straight from the event, and no storage is read.
        postEvent(new HLastCompletedInnerWorldChanged(
                event.WorldId,
                event.InnerWorldId));
    }

    @Subscribe
    public void onLevelUpInitializedEvent(LevelUpInitializedEvent event) {
        // Carries no data from the incoming event.
        postEvent(new HLevelUpInitializedEvent());
    }
}
