/*
 * Checks that when the server refuses the game key, a DLC sync ends with a SERVER_ERROR failure
 * and DLC then refuses to start another sync. The recorder is registered on the shared bus before
 * the modules start, so no failure event can be missed.
 */
package com.dralatec.dlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;
import com.dralatec.dlc.events.DLCPackageSyncFailedEvent;
import com.dralatec.highway.GrowHighway;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import server.HighwayServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = DralatecApp.class)
public class DLCRefusedTest {

    /**
     * The list is filled by the bus subscriber and read by waitFor's condition between looper
     * idles.
     */
    private final List<DLCPackageSyncFailedEvent> failures = new ArrayList<DLCPackageSyncFailedEvent>();

    private final Object recorder = new Object() {
        @Subscribe public void on(DLCPackageSyncFailedEvent e) { failures.add(e); }
    };

    @Test
    public void refusedSyncShutsDLCDown() throws Exception {
        HighwayServer server = TestSupport.startServer();
        BusProvider.getInstance().register(recorder);
        GrowHighway.getInstance().initialize("game", "env");
        GrowDLC.getInstance().initialize();
        // The refusal is turned on only after both modules are initialized.
        server.refuseGameKey("game");

        // startSync returns true because the sync is accepted before its request meets the
        // refusal.
        assertTrue(GrowDLC.getInstance().startSync("levels_pack"));
        TestSupport.waitFor(() -> failures.size() == 1);
        assertEquals(DLCSyncErrorCodes.SERVER_ERROR, failures.get(0).ErrorCode);
        // The request task shuts DLC down right after posting the failure.
        TestSupport.waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        // The active count reached zero, so the shutdown has happened and startSync now returns
        // false instead of starting a sync.
        assertFalse(GrowDLC.getInstance().startSync("levels_pack"));
    }
}
