/*
 * Tests that a game key refused by the server after Highway has sent its meta event stops both
 * meta-data and state sync. Bus events are collected in the order Highway meta sent, model sync
 * failed, state sync failed. Once both syncs report unavailable, a later start or reset must send
 * no request.
 */
package com.dralatec.sync;

import static org.junit.Assert.assertEquals;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;
import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.events.HighwaySentMetaEvent;
import com.dralatec.levelup.LevelUp;
import com.dralatec.store.DralatecStore;
import com.dralatec.sync.events.ModelSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import server.HighwayServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = DralatecApp.class)
public class SyncShutdownTest {

    /**
     * Filled on the main thread by the bus, so its indexes follow the posting order.
     */
    private final List<Object> events = new ArrayList<Object>();

    @Test
    public void refusedGameShutsMetaDataAndStateSyncDown() throws Exception {
        // Started with no data directory; the returned server is used to refuse the key and to
        // count received requests.
        HighwayServer server = TestSupport.startServer();
        BusProvider.getInstance().register(new Object() {
            @Subscribe public void on(HighwaySentMetaEvent e) { events.add(e); }
            @Subscribe public void on(ModelSyncFailedEvent e) { events.add(e); }
            @Subscribe public void on(StateSyncFailedEvent e) { events.add(e); }
        });
        GrowHighway.getInstance().initialize("game", "env");
        GrowSync.getInstance().initialize(true, true);
        // Waits for the HighwaySentMetaEvent, the only event expected before the store and LevelUp
        // are initialized.
        TestSupport.waitFor(() -> events.size() == 1);

        // Sync starts once the store and levelup are ready; by then the server refuses the game.
        server.refuseGameKey("game");
        DralatecStore.getInstance().initialize(SyncTest.ECONOMY);
        LevelUp.initialize("{}");
        // Three events means Highway's meta event plus both sync failures.
        TestSupport.waitFor(() -> events.size() == 3);

        // Indexes 1 and 2 depend on the model failure being posted before the state failure.
        assertEquals(ModelSyncErrorCode.SERVER_ERROR, ((ModelSyncFailedEvent) events.get(1)).ErrorCode);
        assertEquals(StateSyncErrorCode.SERVER_ERROR, ((StateSyncFailedEvent) events.get(2)).ErrorCode);
        // The failed events are posted before the shutdowns finish on their threads.
        TestSupport.waitFor(() -> !GrowSync.getInstance().isMetaDataSyncAvailable() && !GrowSync.getInstance().isStateSyncAvailable());

        ModelSyncer.getInstance().startMetaDataSync();
        GrowSync.getInstance().resetState();
        // Still one meta request: the start after shutdown added none.
        assertEquals(1, server.received("hotlanes/meta").size());
        // No reset request reached the server, because state sync was unavailable.
        assertEquals(0, server.received("hotlanes/state/reset").size());
    }
}
