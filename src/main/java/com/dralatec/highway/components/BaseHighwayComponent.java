package com.dralatec.highway.components;

import com.dralatec.BusProvider;
import com.dralatec.highway.HighwayCallback;
import com.dralatec.highway.HighwayCore;
import com.dralatec.highway.events.intg.HighwayIntegrationEvent;

import java.util.List;

import org.json.JSONObject;

/**
 * Bus registration is tied to the lifecycle: onFinished registers and onStarted unregisters. The
 * registered flag keeps repeated calls from registering or unregistering twice.
 */
public abstract class BaseHighwayComponent implements HighwayCallback {
    protected boolean needsSync = false;
    protected boolean registered = false;

    public boolean isNeedsSync() {
        return needsSync;
    }

    /**
     * Override this method if you want to listen on DRALATEC's database keys.
     */
    @Override
    public void onKeysLoaded(List<String> keys) {
    }

    /**
     * Assemble the payload you want to sync.
     */
    protected JSONObject buildPayload() {
        return null;
    }

    /**
     * Override this method if you need to do things once the payload reached the server.
     */
    protected void onPayloadSynced() {
    }

    /**
     * Override this method if you need to init things
     */
    @Override
    public void onFinished(boolean success) {
        if (registered) return;
        registered = true;
        BusProvider.getInstance().register(this);
    }

    /**
     * Override this method if you need to clean things
     */
    @Override
    public void onStarted() {
        if (!registered) return;
        registered = false;
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Handle syncing payload if you need to. If there is not need to sync just run <code>runnable</code>.
     */
    @Override
    public void syncIfNeeded(final Runnable runnable) {
        if(needsSync) {
            JSONObject syncPayload = buildPayload();
            if(syncPayload != null) {
                // The runnable runs only after a successful sync. On failure it is never run and
                // needsSync stays true, so a later call tries again.
                HighwayCore.getInstance().sync(syncPayload, new HighwayCore.SyncCallback() {
                    @Override
                    public void onSuccess() {
                        needsSync = false;
                        onPayloadSynced();
                        runnable.run();
                    }

                    @Override
                    public void onFailure() { return; }
                });
                return;
            }
            else{
                // SANITY CHECK: there is no payload to sync so we don't need to sync.
                needsSync = false;
            }
        }
        runnable.run();
    }

    protected void postEvent(HighwayIntegrationEvent event) {
        // Every event posted through here is tagged with the integration "dralatec".
        event.setIntegration("dralatec");
        BusProvider.getInstance().post(event);
    }
}
