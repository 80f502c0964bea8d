/*
 * Performs meta-data sync between the server and the registered sync components. startMetaDataSync
 * marks a sync as running and launches a background task. That task sends each component's
 * last-update info to hotlanes/meta, keeps the reply in mData and calls tryFinalizeMetaData, which
 * applies the reply only once every component with data in it is ready; GrowSync can call
 * finalizeSync later to retry. Three volatile flags are shared with the task: syncing blocks
 * overlapping runs, synced marks success, and disabled, set after a 403, blocks all later starts.
 * Outcomes go to the bus and to Highway as meta_sync events.
 */
package com.dralatec.sync;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayCore;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.network.HighwayHttpClient;
import com.dralatec.highway.network.NetworkChecker;
import com.dralatec.sync.component.SyncComponent;
import com.dralatec.sync.events.ModelSyncFailedEvent;
import com.dralatec.sync.events.ModelSyncFinishedEvent;
import com.dralatec.sync.events.ModelSyncStartedEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelSyncer {

    private static final String TAG = "DRALATEC ModelSyncer";

    /**
     * True from startMetaDataSync until the task ends; it is cleared in the finally block or on
     * the no-network return.
     */
    private volatile boolean mMetaDataSyncing = false;

    private volatile boolean mMetaDataSynced = false;

    /**
     * Set only in shutDownMetaDataSync and never cleared.
     */
    private volatile boolean mDisabled = false;

    /**
     * Last server reply, kept across a failed or deferred finalization so finalizeSync can retry,
     * and set to null only after success.
     */
    private JSONObject mData = null;

    private ModelSyncer() {
    }

    /**
     * Getter, as a singleton, for ModelSyncer instance.
     *
     * @return ModelSyncer instance.
     */
    public static ModelSyncer getInstance() {
        synchronized (ModelSyncer.class) {
            if (instance == null) {
                instance = new ModelSyncer();
            }
        }

        return instance;
    }

    /**
     * Starts a meta-data sync operation.
     */
    public synchronized void startMetaDataSync() {

        DralatecUtils.LogDebug(TAG, "Starting meta-data sync...");

        if(!canStartOperation()) {
            return;
        }

        // Set before the task is queued, so a second start during the request is refused by
        // canStartOperation.
        mMetaDataSyncing = true;

        notifyMetaDataSyncStarted();

        HighwayUtils.executeTask(new MetaDataSyncTask());
    }

    private boolean canStartOperation() {
        if(mDisabled) {
            DralatecUtils.LogError(TAG, "Unable to start operation, since it's disabled");
            return false;
        }

        if(mMetaDataSyncing) {
            DralatecUtils.LogDebug(TAG, "Couldn't start operation, since meta-data is syncing");
            return false;
        }

        return true;
    }

    public synchronized void finalizeSync() {
        DralatecUtils.LogDebug(TAG, "Finalizing meta-data sync...");
        // Refused while a request is running, since that task calls tryFinalizeMetaData itself
        // once the reply arrives.
        if (!canStartOperation()) {
            return;
        }
        tryFinalizeMetaData();
    }

    public synchronized boolean isMetaDataSynced() {
        return mMetaDataSynced;
    }

    private synchronized void tryFinalizeMetaData() {

        DralatecUtils.LogDebug(TAG, "Trying to finalize meta-data sync...");

        // Also returns early after a successful finalization, because mData is set to null then.
        if (mData == null || mData.length() == 0)
        {
            DralatecUtils.LogDebug(TAG, "Unable to finalize meta-data sync since there is no data from the server");
            return;
        }

        Collection<SyncComponent> components = GrowSync.getInstance().getSyncComponents();

        boolean allComponentsReady = true;

        for(SyncComponent component : components) {
            // Only a component that is not ready and also has data in the reply blocks
            // finalization; for example, an unready store component with no store data in the
            // reply does not block it.
            if (!component.isMetaDataReady() && component.hasMetaData(mData)) {
                allComponentsReady = false;
                break;
            }
        }

        if(!allComponentsReady) {
            DralatecUtils.LogDebug(TAG, "Unable to finalize meta-data sync since not all components are ready");
            return;
        }

        List<String> updatedModelsNames = new ArrayList<String>();
        for(SyncComponent component : components) {
            // The first FAILED result posts an UPDATE_MODEL_ERROR and returns, leaving
            // mMetaDataSynced false and mData kept for a later finalizeSync.
            final SyncComponent.UpdateResult updateResult = component.updateMetaData(mData);

            if (updateResult == SyncComponent.UpdateResult.FAILED) {
                notifyMetaDataSyncFailed(ModelSyncErrorCode.UPDATE_MODEL_ERROR,
                        "Unable to update meta data for " + component.getComponentName());
                return;
            }
            else if (updateResult == SyncComponent.UpdateResult.FINISHED_UPDATED) {
                updatedModelsNames.add(component.getComponentName());
                component.onSyncStarting();
            }

        }

        mMetaDataSynced = true;
        mData = null;
        notifyMetaDataSynced(updatedModelsNames);
    }

    /**
     * Disables meta-data sync permanently and tells GrowSync, which then stops holding state sync
     * back for meta-data.
     */
    private void shutDownMetaDataSync() {

        DralatecUtils.LogDebug(TAG, "Shutting down meta data sync!");

        mMetaDataSyncing = false;
        mMetaDataSynced = false;
        mDisabled = true;

        GrowSync.getInstance().onMetaDataSyncShutdown();
    }

    private void notifyMetaDataSyncStarted() {
        DralatecUtils.LogDebug(TAG, "Meta data sync started!");

        BusProvider.getInstance().post(new ModelSyncStartedEvent());
        HighwayCore.getInstance().sendEvent("meta_sync_started", new JSONObject());
    }

    private void notifyMetaDataSynced(List<String> updatedModelsNames) {
        DralatecUtils.LogDebug(TAG, "Meta data synced successfully!");

        BusProvider.getInstance().post(new ModelSyncFinishedEvent(updatedModelsNames));
        HighwayCore.getInstance().sendEvent("meta_sync_finished", new JSONObject());
    }

    private void notifyMetaDataSyncFailed(ModelSyncErrorCode errorCode, String errorMessage) {
        DralatecUtils.LogError(TAG, "Meta data sync failed (" + errorCode + "): " + errorMessage);

        BusProvider.getInstance().post(new ModelSyncFailedEvent(errorCode, errorMessage));
        JSONObject eventInfo = new JSONObject();
        // If the put fails, the event is still sent, with an empty info object.
        try {
            eventInfo.put("errorCode", errorCode.getValue());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: meta_sync_failed");
        }
        HighwayCore.getInstance().sendEvent("meta_sync_failed", eventInfo);
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private class MetaDataSyncTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            performSync();
            return null;
        }

        private void performSync() {

            // This early return bypasses the finally below, so it clears the syncing flag itself.
            boolean networkAvailable = NetworkChecker.isNetworkAvailable();

            if (!networkAvailable) {
                notifyMetaDataSyncFailed(ModelSyncErrorCode.SERVER_ERROR,
                        "Unable to perform sync since network is unavailable");

                mMetaDataSyncing = false;

                return;
            }

            try {
                // The default Highway params form the request body that the loop below extends.
                JSONObject jsonObject = HighwayUtils.createDefaultParams();
                // each component adds its own info to the request
                Collection<SyncComponent> components = GrowSync.getInstance().getSyncComponents();
                for (SyncComponent component : components) {
                    component.putLastUpdate(jsonObject);
                }

                HttpResponse response = HighwayHttpClient
                        .post(jsonObject,
                                HighwayConfig.getInstance().getFullServicesUrl("hotlanes/meta"));

                // Only a 200 counts as success, and a null response is reported with status -1.
                if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String responseStr = HighwayHttpClient.readBody(response);
                    DralatecUtils.LogDebug(TAG, "(AsyncMetaDataSyncer) Got a success response from server with data: " + responseStr);

                    // A reply that is not valid JSON throws here and is reported as GENERAL_ERROR
                    // by the catch.
                    mData = new JSONObject(responseStr);

                    // Called directly rather than through finalizeSync, because mMetaDataSyncing
                    // is still true here and canStartOperation would refuse.
                    tryFinalizeMetaData();
                } else {
                    int statusCode = -1;
                    if (response != null) {
                        statusCode = response.getStatusLine().getStatusCode();
                    }

                    notifyMetaDataSyncFailed(ModelSyncErrorCode.SERVER_ERROR,
                            "Got a server error or status code different than 200 or no response: " + statusCode);

                    // A 403 also shuts meta-data sync down after the failure event is posted.
                    if (statusCode == HttpStatus.SC_FORBIDDEN) {
                        DralatecUtils.LogError(TAG, "This application is not allowed to meta data sync, shutting down meta data sync!");
                        shutDownMetaDataSync();
                    }
                }
            } catch (Exception e) {
                notifyMetaDataSyncFailed(ModelSyncErrorCode.GENERAL_ERROR,
                        "Unable to sync meta data " + e.getLocalizedMessage());
            } finally {
                // Cleared on success, failure and exception alike, once tryFinalizeMetaData has
                // returned.
                mMetaDataSyncing = false;
            }
        }
    }

    private static ModelSyncer instance = null;
}
