/*
 * Syncs reward state under the "rewards" key through RewardStorage and forwards reward given and
 * taken bus events as state sync events. The component becomes ready, for both state and metadata,
 * as soon as register is called. Its metadata step stores nothing and reports success.
 */
package com.dralatec.sync.component;

import com.dralatec.DralatecUtils;
import com.dralatec.data.RewardStorage;
import com.dralatec.events.RewardGivenEvent;
import com.dralatec.events.RewardTakenEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreSyncComponent extends BaseSyncComponent {

    private static final String TAG = "DRALATEC CoreSyncComponent";

    private static final String SYNC_REWARD_GIVEN = "sync_reward_given";
    private static final String SYNC_REWARD_TAKEN = "sync_reward_taken";

    @Override
    public String getComponentName() {
        return "core";
    }

    @Override
    protected String getStateKey() {
        return "rewards";
    }

    @Override
    public void register() {
        // super.register runs first so the bus subscription exists. Then markReady triggers
        // checkComponentsReady before setMetaDataReady triggers finalizeMetaDataSync.
        super.register();

        DralatecUtils.LogDebug(TAG, "Core Ready");
        markReady();
        setMetaDataReady(true);
    }

    @Override
    protected boolean applyMetaData(JSONObject metaData, long lastUpdate) {
        // Always reports success, so updateMetaData returns FINISHED_UPDATED whenever the server
        // sends a "core" section.
        return true;
    }

    @Override
    protected JSONObject loadLocalState() {
        return RewardStorage.getRewardsState();
    }

    @Override
    protected boolean resetState(JSONObject state) {
        return RewardStorage.resetRewardsState(state);
    }

    @Subscribe @SuppressWarnings("unused")
    public void onRewardGivenEvent(RewardGivenEvent event) {
        // Payload is rewardId, timesGiven and lastGivenTime, read from storage when the event is
        // handled. On a JSONException the event is still sent with whatever keys were added before
        // the failure.
        JSONObject eventExtraInfo = new JSONObject();
        try {
            putRewardInfo(eventExtraInfo, event.RewardId);
            eventExtraInfo.put("lastGivenTime", RewardStorage.getLastGivenTimeMillis(event.RewardId));
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_reward_given");
        }

        sendEvent(SYNC_REWARD_GIVEN, eventExtraInfo);
    }

    @Subscribe @SuppressWarnings("unused")
    public void onRewardTakenEvent(RewardTakenEvent event) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            putRewardInfo(eventExtraInfo, event.RewardId);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_reward_taken");
        }
        sendEvent(SYNC_REWARD_TAKEN, eventExtraInfo);
    }

    /**
     * Throws to the caller so each handler can log with its own event name.
     */
    private void putRewardInfo(JSONObject eventExtraInfo, String rewardId) throws JSONException {
        eventExtraInfo.put("rewardId", rewardId);
        eventExtraInfo.put("timesGiven", RewardStorage.getTimesGiven(rewardId));
    }
}
