/*
 * Coordinates when meta-data sync and state sync start. initialize stores the two enable flags,
 * registers this object on the bus, creates the sync components and counts each one as pending,
 * then announces itself; each component later calls checkComponentsReady to lower the count. Sync
 * begins only once the count is zero and a HighwaySentMetaEvent has arrived. If meta-data sync is
 * on, it runs first and state sync waits for ModelSyncFinishedEvent; otherwise state sync starts
 * at once. The syncers call the shutdown methods to clear a flag, so the other side stops waiting
 * for it.
 */
package com.dralatec.sync;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.HighwayCore;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;
import com.dralatec.highway.events.HighwaySentMetaEvent;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.sync.component.CoreSyncComponent;
import com.dralatec.sync.component.LevelUpSyncComponent;
import com.dralatec.sync.component.StoreSyncComponent;
import com.dralatec.sync.component.SyncComponent;
import com.dralatec.sync.events.GrowSyncInitializedEvent;
import com.dralatec.sync.events.ModelSyncFinishedEvent;
import com.squareup.otto.Subscribe;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * Represents the functionality of Sync
 */
public class GrowSync {

    /**
     * Event name reported to Highway once initialization completes.
     */
    public final static String EVENT_GROW_SYNC_INITIALIZED = "sync_init";

    public static final String SYNC_DB_KEY_PREFIX = "dralatec.sync.";

    /**
     * Constructor.
     */
    public GrowSync() {
    }

    /**
     * Singleton, to get instance of GrowSync.
     *
     * @return {@link GrowSync} instance
     */
    public static GrowSync getInstance() {
        synchronized (GrowSync.class) {
            if (instance == null)
                instance = new GrowSync();
        }
        return instance;
    }

    /**
     * Initializes Grow Sync with the given meta-data and state sync settings.
     * Can only be done once.
     */
    public synchronized void initialize(boolean metaDataSync, boolean stateSync) {
        // A repeat call changes nothing, so the flags from the first call stay in force.
        if (initialized) {
            DralatecUtils.LogDebug(TAG, "Grow Sync can't be initialized twice !");
            return;
        }

        DralatecUtils.LogDebug(TAG, "Grow Sync is initializing...");

        mMetaDataSyncEnabled = metaDataSync;
        mStateSyncEnabled = stateSync;

        // Registration is needed for the @Subscribe handlers below to receive Highway and
        // meta-data events.
        BusProvider.getInstance().register(this);

        // Sets pendingComponents to the number of components added and registers each one.
        addSyncComponents();

        initialized = true;

        notifyInitialized();
    }

    /** We call this function for each component when it's done validating */

    public synchronized void checkComponentsReady() {
        // With three components, the third call brings the count from 1 to 0, and only then can
        // startSyncIfReady start anything.
        pendingComponents--;

        startSyncIfReady();
    }


    private synchronized void startSyncIfReady() {
        // Both the last ready component and the meta-sent event call here, so whichever of the two
        // arrives second triggers the sync.
        if(allComponentsReady() && mMetaSent) {
            if (mMetaDataSyncEnabled) {
                ModelSyncer.getInstance().startMetaDataSync();
            } else {
                DralatecUtils.LogDebug(TAG, "Skipping meta-data sync (configuration)");
            }

            if (mStateSyncEnabled)
            {
                // With meta-data sync on, state sync is left to syncStateIfReady, which
                // onMetaDataSyncFinished calls after the meta-data pass.
                if (!mMetaDataSyncEnabled) {
                    StateSyncer.getInstance().startSync();
                } else {
                    DralatecUtils.LogDebug(TAG, "Skipping state sync (waiting for meta-data to sync)");
                }
            }
            else
            {
                DralatecUtils.LogDebug(TAG, "Skipping state sync (configuration)");
            }
        }
    }

    public synchronized void finalizeMetaDataSync() {
        // Otherwise ModelSyncer tries again to apply the server data it kept from its last
        // request.
        if (!mMetaDataSyncEnabled || ModelSyncer.getInstance().isMetaDataSynced()){
            DralatecUtils.LogDebug(TAG, "Decided not to finalize meta-data sync, no need.");
            return;
        }

        ModelSyncer.getInstance().finalizeSync();
    }


    private synchronized boolean allComponentsReady() {
        return pendingComponents == 0;
    }


    public synchronized void sendStateSyncEvent(String key, JSONObject results) {
        if (!mStateSyncEnabled) return;
        StateSyncer.getInstance().sendEvent(key, results);
    }


    public synchronized void resetState() {
        if (!mStateSyncEnabled) return;
        StateSyncer.getInstance().resetState();
    }

    /**
     * Called by ModelSyncer after a 403; with meta-data sync off, state sync can start without
     * waiting for it.
     */
    public void onMetaDataSyncShutdown() {
        this.mMetaDataSyncEnabled = false;
        syncStateIfReady();
    }

    /**
     * Unregistering the components and this object stops bus events from reaching them.
     */
    public void onStateSyncShutdown() {
        this.mStateSyncEnabled = false;

        for (SyncComponent component : getSyncComponents()) {
            component.unregister();
        }

        BusProvider.getInstance().unregister(this);
    }

    @Subscribe
    public void onHighwayUidChanged(HighwayUidChangedEvent uidChangedEvent) {
        // State resyncs on a uid change only when meta-data sync is off or already done; otherwise
        // the pending meta-data pass triggers it.
        if (!mMetaDataSyncEnabled || ModelSyncer.getInstance().isMetaDataSynced()) {
            syncStateIfReady();
        }
    }

    @Subscribe
    public void onHighwaySentMeta(HighwaySentMetaEvent metaEvent) {
        this.mMetaSent = true;
        startSyncIfReady();
    }

    @Subscribe
    public void onMetaDataSyncFinished(ModelSyncFinishedEvent event) {
        syncStateIfReady();
    }

    @Subscribe
    public void onNetworkDisconnected(HighwayNetworkDisconnectedEvent ev) {
        if (!mStateSyncEnabled) return;
        StateSyncer.getInstance().onNetworkDisconnected();
    }


    /**
     * Unlike startSyncIfReady, this does not check mMetaSent, only the enable flag and the pending
     * count.
     */
    private synchronized void syncStateIfReady() {
        if (mStateSyncEnabled && allComponentsReady()) {
            DralatecUtils.LogDebug(TAG, "Decided to sync state.");
            StateSyncer.getInstance().startSync();
        }
        else {
            DralatecUtils.LogDebug(TAG, "Decided not to sync state. mSyncState: " + mStateSyncEnabled + " allComponentsReady: " + allComponentsReady());
        }
    }

    private void notifyInitialized() {
        DralatecUtils.LogDebug(TAG, "Grow Sync is initialized!");

        BusProvider.getInstance().post(new GrowSyncInitializedEvent());
        HighwayCore.getInstance().sendEvent(EVENT_GROW_SYNC_INITIALIZED, new JSONObject());
    }


    /**
     * The core component is always added, and the store and level-up components only when those
     * modules are installed; all of them are counted before any is registered.
     */
    private void addSyncComponents() {
        DralatecUtils.LogDebug(TAG, "Adding valid Sync components");

        addSyncComponent(new CoreSyncComponent());

        if (HighwayUtils.isStoreInstalled()) {
            addSyncComponent(new StoreSyncComponent());
        }

        if (HighwayUtils.isLevelUpInstalled()) {
            addSyncComponent(new LevelUpSyncComponent());
        }

        for(SyncComponent component : mSyncComponents)  {
            component.register();
        }
    }

    /**
     * Read-only view of the live set, which ModelSyncer iterates when building requests and
     * applying meta-data.
     */
    public Collection<SyncComponent> getSyncComponents() {
        return Collections.unmodifiableCollection(mSyncComponents);
    }


    private void addSyncComponent(SyncComponent component) {
        mSyncComponents.add(component);
        pendingComponents++;
    }


    public synchronized boolean isStateSyncAvailable() {
        return mStateSyncEnabled;
    }

    public synchronized boolean isMetaDataSyncAvailable() {
        return mMetaDataSyncEnabled;
    }


    private boolean initialized = false;
    private int pendingComponents = 0;
    private boolean mMetaDataSyncEnabled = false;
    private boolean mStateSyncEnabled = false;
    private boolean mMetaSent = false;

    /** 该集合装有所有的 COMPONENT 功能 **/
    private Set<SyncComponent> mSyncComponents = new HashSet<SyncComponent>();


    /**
     * Defaults to taking the remote state; because it is a public field, callers can assign
     * another resolver.
     */
    public IStateConflictResolver StateConflictResolver = IStateConflictResolver.ResolveWithRemote;


    private static GrowSync instance = null;
    private static final String TAG = "DRALATEC GrowSync";
}
