/*
 * Covers a sync refused while another runs, a failed download, and a server path that climbs out
 * of the files folder. Each test starts after @Before has completed one successful sync of
 * levels_pack and cleared the event list. answerFiles swaps the second URL in HighwayConfig for a
 * local HttpServer. The dlc/files answer then comes from the test's own JSON, while the first URL
 * still reaches the HighwayServer.
 */
package com.dralatec.dlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.dlc.events.DLCPackageSyncFailedEvent;
import com.dralatec.dlc.events.DLCPackageSyncFinishedEvent;
import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.HighwayConfig;
import com.squareup.otto.Subscribe;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import server.HighwayServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = DralatecApp.class)
public class DLCSyncFailuresTest {

    private final List<String> busEvents = new ArrayList<String>();
    private HighwayServer server;
    private GrowDLC dlc = GrowDLC.getInstance();

    private final Object recorder = new Object() {
        @Subscribe public void on(DLCPackageSyncFinishedEvent e) { busEvents.add("finished"); }
        @Subscribe public void on(DLCPackageSyncFailedEvent e) { busEvents.add("failed " + e.ErrorCode); }
    };

    @Before
    public void syncPackage() throws Exception {
        server = TestSupport.startServer();
        BusProvider.getInstance().register(recorder);
        GrowHighway.getInstance().initialize("game", "env");
        dlc.initialize();
        assertTrue(dlc.startSync("levels_pack"));
        // The first sync must finish so its files and last update are on disk for the tests to
        // compare against.
        TestSupport.waitFor(() -> busEvents.contains("finished"));
        // The list is cleared so each test counts only its own events.
        busEvents.clear();
    }

    @Test
    public void syncWhileOneRunsIsRefused() throws Exception {
        assertTrue(dlc.startSync("levels_pack"));
        // The second call comes while the first sync still runs, so it returns false and posts
        // nothing; the list then gets only one finished event.
        assertFalse(dlc.startSync("levels_pack"));
        TestSupport.waitFor(() -> busEvents.contains("finished"));
        assertEquals(1, busEvents.size());
    }

    @Test
    public void failedDownloadKeepsFilesAndLastUpdate() throws Exception {
        // The value is read before the failing sync so it can be compared afterward.
        String lastUpdate = KeyValueStorage.getValue(DLCLastUpdateKeys.buildLastUpdateKey("levels_pack"));
        // new.txt is not among the shipped pack's files, so its download fails.
        answerFiles("{'lastUpdate': 99, 'delete': ['dralatec/dlc/levels_pack/level2.txt'], 'download': ["
                + "{'localUrl': 'dralatec/dlc/levels_pack/level1.txt', 'downloadUrl': '" + server.url() + "/download/levels_pack/level1.txt'},"
                + "{'localUrl': 'dralatec/dlc/levels_pack/new.txt', 'downloadUrl': '" + server.url() + "/download/levels_pack/new.txt'}]}");

        assertTrue(dlc.startSync("levels_pack"));
        TestSupport.waitFor(() -> busEvents.size() == 1);
        assertEquals("failed DOWNLOAD_ERROR", busEvents.get(0));
        // Three files are still listed: level1, level2 and readme. The failed download neither
        // removed level2.txt, which was listed for deletion, nor added new.txt.
        assertEquals(3, dlc.getListOfFiles("levels_pack").size());
        // The answer's lastUpdate of 99 was not stored.
        assertEquals(lastUpdate, KeyValueStorage.getValue(DLCLastUpdateKeys.buildLastUpdateKey("levels_pack")));
    }

    @Test
    public void serverPathOutsideFilesFolderIsRefused() throws Exception {
        // The first entry makes the folders the second one climbs out of.
        String download = "'downloadUrl': '" + server.url() + "/download/levels_pack/level1.txt'";
        // dralatec/dlc/../../../outside.txt resolves to two folders up back at the files folder,
        // then one more to its parent, the place checked below.
        answerFiles("{'lastUpdate': 99, 'download': [{'localUrl': 'dralatec/dlc/levels_pack/level1.txt', " + download + "},"
                + "{'localUrl': 'dralatec/dlc/../../../outside.txt', " + download + "}]}");

        assertTrue(dlc.startSync("levels_pack"));
        TestSupport.waitFor(() -> busEvents.size() == 1);
        assertEquals("failed DOWNLOAD_ERROR", busEvents.get(0));
        // The parent of the files folder is where that path would have landed.
        assertFalse(new File(DralatecApp.getAppContext().getFilesDir().getParentFile(), "outside.txt").exists());
    }

    /** Points the services at a server that answers dlc/files with the given JSON. */
    private void answerFiles(String json) throws Exception {
        // Single quotes keep the JSON readable inside Java strings and are all turned into double
        // quotes here, so no value may contain a single quote.
        byte[] answer = json.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
        // Port 0 asks for a free port, read back later through getAddress; a backlog of 0 takes
        // the system default.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/dlc/files", exchange -> {
            // Passing the exact byte count sends a fixed-length body rather than a chunked one.
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        files.start();
        // Only the second URL changes; the first still points at the HighwayServer.
        HighwayConfig.getInstance().setUrls(server.url(), "http://127.0.0.1:" + files.getAddress().getPort());
    }
}
