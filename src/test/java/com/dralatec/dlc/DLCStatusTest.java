/*
 * Walks the DLC status checks through each outcome against a server that serves a private copy of
 * levels_pack. Each status event is flattened into one string of HasChanges, PackagesToSync and
 * PackagesDeleted. Every step waits for the list to grow by exactly one, so the events are checked
 * in order. Files are removed from the server's copy between checks to change what is reported.
 */
package com.dralatec.dlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;
import com.dralatec.dlc.events.DLCPackageSyncFinishedEvent;
import com.dralatec.dlc.events.DLCPackagesStatusUpdateEvent;
import com.dralatec.highway.GrowHighway;
import com.squareup.otto.Subscribe;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import server.HighwayServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = DralatecApp.class)
public class DLCStatusTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> statuses = new ArrayList<String>();
    /**
     * Counts sync-finished events; it is waited on only once, after the sync.
     */
    private int finished = 0;

    private final Object recorder = new Object() {
        @Subscribe public void on(DLCPackagesStatusUpdateEvent e) {
            statuses.add(e.HasChanges + " " + e.PackagesToSync + " " + e.PackagesDeleted);
        }
        @Subscribe public void on(DLCPackageSyncFinishedEvent e) { finished++; }
    };

    @Test
    public void checksReportPackagesWithChangesAndPackagesGoneFromServer() throws Exception {
        // The server reads this copy, so deleting files from it leaves the shipped data untouched.
        File pack = TestSupport.copyData(tmp.getRoot(), "dlc/levels_pack");
        HighwayServer server = TestSupport.startServer(tmp.getRoot());
        BusProvider.getInstance().register(recorder);
        GrowHighway.getInstance().initialize("game", "env");
        GrowDLC dlc = GrowDLC.getInstance();
        dlc.initialize();
        TestSupport.waitFor(() -> statuses.size() == 1);
        // Initialize alone posts one status event, and it reports nothing to sync.
        assertEquals("false [] []", statuses.get(0));

        dlc.checkPackageStatus("levels_pack");
        TestSupport.waitFor(() -> statuses.size() == 2);
        // The package has not been synced yet, so the known package is listed as needing a sync.
        assertEquals("true [levels_pack] []", statuses.get(1));
        dlc.checkPackageStatus("no_such_pack");
        TestSupport.waitFor(() -> statuses.size() == 3);
        // A package the server doesn't have is listed as deleted.
        assertEquals("false [] [no_such_pack]", statuses.get(2));

        assertTrue(dlc.startSync("levels_pack"));
        TestSupport.waitFor(() -> finished == 1);
        dlc.checkSyncedPackagesStatus();
        TestSupport.waitFor(() -> statuses.size() == 4);
        // Right after a full sync, the local files match the server and nothing is listed.
        assertEquals("false [] []", statuses.get(3));

        // Removing a file from the server's copy makes the synced package need a sync again.
        assertTrue(new File(pack, "level2.txt").delete());
        dlc.checkSyncedPackagesStatus();
        TestSupport.waitFor(() -> statuses.size() == 5);
        assertEquals("true [levels_pack] []", statuses.get(4));

        // The folder is emptied first because File.delete fails on a directory that still holds
        // files.
        for (File file : pack.listFiles()) {
            assertTrue(file.delete());
        }
        assertTrue(pack.delete());
        dlc.checkSyncedPackagesStatus();
        TestSupport.waitFor(() -> statuses.size() == 6);
        assertEquals("false [] [levels_pack]", statuses.get(5));
        // Once the package is reported deleted, no local files of it are listed.
        assertTrue(dlc.getListOfFiles("levels_pack").isEmpty());
        dlc.checkSyncedPackagesStatus();
        TestSupport.waitFor(() -> statuses.size() == 7);
        // The next check lists nothing, since nothing of the package is left locally.
        assertEquals("false [] []", statuses.get(6));
    }
}
