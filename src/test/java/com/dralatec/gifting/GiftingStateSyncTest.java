/*
 * Checks that the gift fetch after login waits for the state sync of the new social uid instead of
 * starting on the uid change. GrowSync and LevelUp are started before the gifting modules so state
 * sync runs alongside them. The recorder logs meta, uid, sync and retrieve events in the order
 * they arrive.
 */
package com.dralatec.gifting;

import static org.junit.Assert.assertEquals;

import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;
import com.dralatec.gifting.events.GiftsRetrieveStartedEvent;
import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.events.HighwaySentMetaEvent;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.levelup.LevelUp;
import com.dralatec.sync.GrowSync;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.dralatec.sync.events.StateSyncStartedEvent;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = DralatecApp.class)
public class GiftingStateSyncTest {

    private final List<String> busEvents = new ArrayList<String>();

    @Test
    public void fetchWaitsForStateSync() throws Exception {
        TestSupport.startServer();
        // Highway is initialized before GrowSync so state sync has a configured Highway to run
        // against.
        GrowHighway.getInstance().initialize("game", "env");
        GrowSync.getInstance().initialize(false, true);
        LevelUp.initialize("{\"worlds\":{}}");
        GiftingSendTest.startModules(new Object() {
            @Subscribe public void on(HighwaySentMetaEvent e) { busEvents.add("meta"); }
            @Subscribe public void on(HighwayUidChangedEvent e) { busEvents.add("uid"); }
            @Subscribe public void on(StateSyncStartedEvent e) { busEvents.add("sync started"); }
            @Subscribe public void on(StateSyncFinishedEvent e) { busEvents.add("sync finished"); }
            @Subscribe public void on(StateSyncFailedEvent e) { busEvents.add("sync failed"); }
            @Subscribe public void on(GiftsRetrieveStartedEvent e) { busEvents.add("retrieve started"); }
        });
        // Sent meta starts a state sync unless one runs: wait until neither is left to come.
        TestSupport.waitFor(() -> busEvents.contains("meta") && busEvents.get(busEvents.size() - 1).equals("sync finished"));
        // The list is cleared so the order asserted below starts at the login.
        busEvents.clear();

        // Not on the uid change: the fetch waits for the state sync of the social uid.
        GiftingSendTest.loginAsMe();
        // The wait is only for retrieve started; the full order is checked next.
        TestSupport.waitFor(() -> busEvents.contains("retrieve started"));
        // The uid change comes first, then a whole state sync, and only then the fetch.
        assertEquals("[uid, sync started, sync finished, retrieve started]", busEvents.toString());
    }
}
