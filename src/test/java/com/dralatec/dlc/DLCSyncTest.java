/*
 * Runs two syncs of levels_pack against a private copy of the shipped data. The first downloads
 * every file and posts started then finished. The second runs after level2.txt is deleted on the
 * server side, and it removes the local copy. The recorder turns each DLC event into a string, so
 * the whole sequence compares as one list. File lists are sorted before comparing, because the
 * test relies on no order from getListOfFiles.
 */
package com.dralatec.dlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;
import com.dralatec.dlc.events.DLCPackageSyncFailedEvent;
import com.dralatec.dlc.events.DLCPackageSyncFinishedEvent;
import com.dralatec.dlc.events.DLCPackageSyncStartedEvent;
import com.dralatec.highway.GrowHighway;
import com.squareup.otto.Subscribe;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.HighwayServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = DralatecApp.class)
public class DLCSyncTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final List<String> busEvents = new ArrayList<String>();

    private final Object recorder = new Object() {
        @Subscribe public void on(DLCPackageSyncStartedEvent e) { busEvents.add("started " + e.PackageId); }
        @Subscribe public void on(DLCPackageSyncFinishedEvent e) { busEvents.add("finished " + e.PackageId); }
        @Subscribe public void on(DLCPackageSyncFailedEvent e) { busEvents.add("failed " + e.ErrorCode); }
    };

    @Test
    public void syncDownloadsPackageAndSecondSyncDeletesFileRemovedOnServer() throws Exception {
        // The server serves this copy, so deleting level2.txt later leaves the shipped data
        // untouched.
        File pack = TestSupport.copyData(tmp.getRoot(), "dlc/levels_pack");
        HighwayServer server = TestSupport.startServer(tmp.getRoot());
        BusProvider.getInstance().register(recorder);
        GrowHighway.getInstance().initialize("game", "env");
        GrowDLC dlc = GrowDLC.getInstance();
        dlc.initialize();

        assertTrue(dlc.startSync("levels_pack"));
        // The wait covers two events; if one is a failure, the exact comparison below shows it.
        TestSupport.waitFor(() -> busEvents.size() == 2);
        assertEquals("[started levels_pack, finished levels_pack]", busEvents.toString());
        // Local files sit under dralatec/dlc/levels_pack in the app's files folder; this prefix
        // builds the expected absolute paths.
        String dir = DralatecApp.getAppContext().getFilesDir() + "/dralatec/dlc/levels_pack/";
        assertEquals(files(dir + "level1.txt", dir + "level2.txt", dir + "readme.txt"), sorted(dlc.getListOfFiles("levels_pack")));
        String path = dlc.getPathToFile("levels_pack", "level1.txt");
        // Reading through the path DLC reports confirms that the content arrived, not just the
        // file name.
        assertEquals("level 1: reach the gate\n", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));

        assertTrue(new File(pack, "level2.txt").delete());
        // On this second sync the server's package no longer has level2.txt.
        assertTrue(dlc.startSync("levels_pack"));
        // Each sync posts a started and a finished event, so index 3 is the second sync's
        // finished.
        TestSupport.waitFor(() -> busEvents.size() == 4);
        assertEquals("finished levels_pack", busEvents.get(3));
        assertEquals(files(dir + "level1.txt", dir + "readme.txt"), sorted(dlc.getListOfFiles("levels_pack")));
    }

    /**
     * The expected paths are returned in the order given, which callers pass already sorted.
     */
    private static List<String> files(String... paths) {
        List<String> list = new ArrayList<String>();
        Collections.addAll(list, paths);
        return list;
    }

    /**
     * The list is sorted in place and the same list is returned, so the caller's list from
     * getListOfFiles is changed.
     */
    private static List<String> sorted(List<String> list) {
        Collections.sort(list);
        return list;
    }
}
