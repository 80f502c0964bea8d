/*
 * Operations a sync component offers: bus registration, putting and applying metadata and state in
 * JSON messages, readiness checks, and its name. BaseSyncComponent implements all of them except
 * getComponentName.
 */
package com.dralatec.sync.component;

import org.json.JSONArray;
import org.json.JSONObject;

public interface SyncComponent {

    /**
     * FAILED means the payload could not be parsed, FINISHED_NOT_UPDATED means nothing was
     * applied, and FINISHED_UPDATED means the data was applied.
     */
    public enum UpdateResult {
        FINISHED_UPDATED,
        FINISHED_NOT_UPDATED,
        FAILED
    }

    public void register();
    public void unregister();

    public void putLastUpdate(JSONObject jsonObject);

    public UpdateResult updateMetaData(JSONObject jsonObject);
    public boolean hasMetaData(JSONObject jsonObject);
    public boolean isMetaDataReady();
    public void onSyncStarting();

    public UpdateResult updateState(JSONObject jsonObject);
    public void putStateIfRequested(JSONArray requestedSteps, JSONObject jsonObject);
    public void pushState();

    public void putState(JSONObject jsonObject);
    public boolean isSyncRequested(JSONArray requestedSteps);

    public String getComponentName();
}
