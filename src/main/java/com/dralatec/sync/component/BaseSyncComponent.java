/*
 * Shared base for components that exchange metadata and state JSON with GrowSync. Subclasses
 * supply a component name, a state key, and hooks that load, reset and apply data. The base reads
 * a server response's "metadata" and state sections, writes the local state into outgoing JSON,
 * and rolls state back when a reset fails. Two flags gate the flow. componentReady, set by
 * markReady, lets getLocalState and sendEvent act instead of returning empty or dropping the
 * event. metaDataReady, changed through setMetaDataReady, tells GrowSync when metadata sync may
 * finish.
 */
package com.dralatec.sync.component;

import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.sync.GrowSync;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseSyncComponent implements SyncComponent {

    private static final String TAG = "DRALATEC SyncComponent";
    /**
     * Prefix for KeyValueStorage keys built by getLastUpdateKey.
     */
    private static final String DB_KEY_PREFIX = "dralatec.sync.";

    /**
     * Set only by markReady and never cleared in this class. Until it is set, getLocalState
     * returns an empty object and sendEvent drops events.
     */
    private boolean componentReady = false;
    /**
     * Changed only through setMetaDataReady, so that GrowSync is notified on the false-to-true
     * transition.
     */
    private boolean metaDataReady = false;

    public void register() {
        // Subscribes this object to the shared bus, so the @Subscribe handlers in subclasses start
        // receiving events.
        BusProvider.getInstance().register(this);
    }

    public void unregister() {
        BusProvider.getInstance().unregister(this);
    }

    //
    // Top Level Methods
    //

    public void putLastUpdate(JSONObject jsonObject) {
        // Adds "<name>LastUpdate" holding the stored timestamp. For example, a stored "1500" for
        // the store component yields "storeLastUpdate": 1500.
        try {
            String lastUpdate = KeyValueStorage.getValue(getLastUpdateKey());

            // -1 is sent when no value is stored (TextUtils.isEmpty covers both null and "").
            long lastUpdateMillis = -1;
            if (!TextUtils.isEmpty(lastUpdate)) {
                lastUpdateMillis = Long.parseLong(lastUpdate);
            }

            jsonObject.put(getComponentName() + "LastUpdate", lastUpdateMillis);
        } catch (Exception e) {
            // A non-numeric stored value makes parseLong throw, so the key is left out and only a
            // log entry remains.
            DralatecUtils.LogError(TAG, "Unable to get last update for component " + getComponentName() + ": " + e.getLocalizedMessage());
        }
    }

    /**
     * Expects {"metadata": {"<name>": {"lastUpdate": long, "model": {...}}}}. A missing section,
     * or applyMetaData returning false, gives FINISHED_NOT_UPDATED. A present section that lacks
     * "lastUpdate" or "model", or has the wrong types, throws and gives FAILED.
     */
    public UpdateResult updateMetaData(JSONObject jsonObject) {
        try {
            UpdateResult result = UpdateResult.FINISHED_NOT_UPDATED;

            if (jsonObject.has("metadata")) {
                JSONObject metaData = jsonObject.getJSONObject("metadata");
                if (metaData.has(getComponentName())) {
                    // getting meta-data
                    JSONObject component = metaData.getJSONObject(getComponentName());
                    long lastUpdate = component.getLong("lastUpdate");
                    JSONObject meta = component.getJSONObject("model");

                    // applying meta-data
                    DralatecUtils.LogDebug(TAG, "Updating meta-data for: " + getComponentName());
                    boolean applied = applyMetaData(meta, lastUpdate);
                    if (applied) {
                        result = UpdateResult.FINISHED_UPDATED;
                    }
                }
            }

            return result;
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Unable to parse JSON received from server " + jsonObject.toString());
            return UpdateResult.FAILED;
        }
    }

    public boolean hasMetaData(JSONObject jsonObject) {
        try {
            // Same lookup as updateMetaData but nothing is applied. A "metadata" value that is not
            // an object lands in the catch and returns false.
            if (!jsonObject.has("metadata")) {
                return false;
            }

            return jsonObject.getJSONObject("metadata").has(getComponentName());
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Unable to parse JSON received from server " + jsonObject.toString());
            return false;
        }
    }

    public boolean isMetaDataReady() {
        return metaDataReady;
    }

    /**
     * No-op hook; StoreSyncComponent overrides it.
     */
    public void onSyncStarting() {
    }

    public UpdateResult updateState(JSONObject jsonObject) {
        UpdateResult updateResult = UpdateResult.FAILED;
        try {
            updateResult = UpdateResult.FINISHED_NOT_UPDATED;
            // The state section sits at the top level of the response under getStateKey(), not
            // inside "metadata".
            if (jsonObject.has(getStateKey())) {
                JSONObject state = jsonObject.getJSONObject(getStateKey());

                DralatecUtils.LogDebug(TAG, "Updating state for: " + getComponentName() + " with: " + state.toString());
                boolean applied = applyState(state);
                if (applied) {
                    updateResult = UpdateResult.FINISHED_UPDATED;
                }
            }

            return updateResult;
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Unable to parse JSON received from server " + jsonObject.toString());
            return UpdateResult.FAILED;
        }
    }

    public void pushState() {
        // An empty object goes through the normal reset path, so the result depends on how the
        // subclass's resetState treats an empty state. A failed reset is rolled back like any
        // other.
        applyState(new JSONObject());
    }

    public void putStateIfRequested(JSONArray requestedSteps, JSONObject jsonObject) {
        // Writes state only when the server listed this component's step, e.g. "sync.balances" for
        // the store.
        if (isSyncRequested(requestedSteps)) {
            putState(jsonObject);
        }
    }

    /**
     * Gets objects state and inserts it into state.
     * @param state this is the whole session's json state (so all of the objects state will be inserted
     *              into it)
     */
    public void putState(JSONObject state) {
        JSONObject thisState = getLocalState();
        // Replacing null with an empty object keeps the key present in the outgoing state.
        if (thisState == null) {
            thisState = new JSONObject();
            DralatecUtils.LogError(TAG, "Got null state for component: " + getComponentName());
        }
        try {
            state.put(getStateKey(), thisState);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Unable to apply state to JSON " + e.getLocalizedMessage());
        }
    }

    public boolean isSyncRequested(JSONArray requestedSteps) {
        try {
            // A null array means nothing was requested. Matching is exact on "sync." plus the
            // state key.
            if (requestedSteps != null) {
                // isSyncComponentRequested
                String realRequestedStep = "sync." + getStateKey();
                for (int i = 0; i<requestedSteps.length(); i++) {
                    if (requestedSteps.getString(i).equals(realRequestedStep)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Unable to parse JSON received from server " + requestedSteps.toString());
            return false;
        }
    }

    //
    // Protected Methods
    //

    /**
     * Sends a state sync event, ignored until the component is ready
     *
     * @param eventName - event name
     * @param jsonObject - extra content for this event
     */
    protected void sendEvent(String eventName, JSONObject jsonObject) {
        // Events raised before markReady are dropped, not queued.
        if (!componentReady) {
            DralatecUtils.LogDebug(TAG, "Tried to send event while not ready for state sync. ignoring the event.");
            return;
        }
        GrowSync.getInstance().sendStateSyncEvent(eventName, jsonObject);
    }

    /**
     * Gets the local state of this object
     * @return the component's state json
     */
    protected JSONObject getLocalState() {
        if (!componentReady) {
            // An unready component reports {}, so putState sends an empty object for it.
            return new JSONObject();
        }
        return loadLocalState();
    }

    /**
     * Gets the local state of this object from the specific implementation
     * @return the component's state json
     */
    protected abstract JSONObject loadLocalState();

    /**
     * The specific implementation of metaData merger for each component
     * @param metaData - metaData for component
     * @param lastUpdate - time of last update on metaData
     * @return whether or not the meta-data was applied successfully
     */
    protected abstract boolean applyMetaData(JSONObject metaData, long lastUpdate);

    /**
     * Merges a state json into the component's state
     * @param state the state json
     * @return whether or not the state was applied successfully
     */
    protected boolean applyState(JSONObject state) {
        // The snapshot is taken before the reset so it can be restored. When the component is not
        // ready the snapshot is {}, so a rollback resets to empty.
        JSONObject oldState = getLocalState();
        boolean success = resetState(state);

        if (success) {
            DralatecUtils.LogDebug(TAG, getComponentName() + " State was updated successfully!");
            return true;
        }

        DralatecUtils.LogDebug(TAG, "Unable to updated state for " + getComponentName() + " reverting to old state!");
        // Returns false whether or not the rollback succeeds; only the log tells the two apart.
        success = resetState(oldState);

        if (success) {
            DralatecUtils.LogDebug(TAG, "Reverting state for " + getComponentName() + " was successful!");
        } else {
            DralatecUtils.LogError(TAG, "Unable to revert state for " + getComponentName() + " ERROR!");
        }
        return false;
    }

    protected abstract boolean resetState(JSONObject state);

    protected abstract String getStateKey();

    protected void markReady() {
        // Sets the flag before calling GrowSync.checkComponentsReady. Each call notifies GrowSync
        // again.
        componentReady = true;
        GrowSync.getInstance().checkComponentsReady();
    }

    protected void setMetaDataReady(boolean ready) {
        // Repeating the current value does nothing. Only a change to true calls
        // finalizeMetaDataSync; a change to false just clears the flag.
        if (metaDataReady == ready) {
            return;
        }
        metaDataReady = ready;
        if (metaDataReady) {
            GrowSync.getInstance().finalizeMetaDataSync();
        }
    }

    /**
     * StoreSyncComponent.applyMetaData writes this key after a successful metadata swap, and
     * putLastUpdate reads it back.
     */
    protected String getLastUpdateKey() {
        // e.g. "dralatec.sync.store.meta.lastUpdate" for the store component.
        return DB_KEY_PREFIX + getComponentName() + ".meta.lastUpdate";
    }
}
