/*
 * Shared helpers for the Robolectric tests. They start a HighwayServer and point HighwayConfig at
 * it, copy shipped data into a per-test folder, and poll a condition while idling the main looper.
 * They also look up or wait for events the server recorded. waitFor is the one blocking step and
 * waitForEvent is built on it, so every wait shares the same 15 second limit and 20 ms pause.
 */
package com.dralatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.network.HighwayHttpClient;

import org.apache.http.HttpResponse;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import server.HighwayServer;

/**
 * Starts the Highway stand-in for a test and waits for background work, idling the main looper.
 */
public class TestSupport {

    public static HighwayServer startServer() {
        // The relative path resolves against the working directory the tests run in.
        return startServer(new File("stubs/server/data"));
    }

    public static HighwayServer startServer(File dataDir) {
        HighwayServer server = new HighwayServer(dataDir);
        server.start(0);
        // Both URLs given to setUrls are this server, so every request the client makes reaches it
        // until a test points one of them elsewhere.
        HighwayConfig.getInstance().setUrls(server.url(), server.url());
        return server;
    }

    /**
     * Copies a file or folder of the shipped data into a test's own data folder, which it may
     * change.
     */
    public static File copyData(File dataDir, String path) throws IOException {
        File from = new File("stubs/server/data", path);
        File to = new File(dataDir, path);
        // Parent folders are made first because Files.copy throws NoSuchFileException when the
        // target's parent doesn't exist.
        to.getParentFile().mkdirs();
        if (from.isDirectory()) {
            to.mkdir();
            // Files.copy without options throws FileAlreadyExistsException when the target exists,
            // so each call needs a data folder that doesn't hold the path yet.
            for (File file : from.listFiles()) {
                Files.copy(file.toPath(), new File(to, file.getName()).toPath());
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
        return to;
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 seconds from now, which gives at most about 750 passes with the 20 ms
        // sleep.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling first runs whatever was posted to the main looper, so the condition sees its
            // effects on the same pass.
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            // The pause gives background threads time to make progress between checks.
            Thread.sleep(20);
        }
        fail("Timed out waiting");
    }

    /**
     * Returns the first event the server received under that name, or null.
     */
    public static JSONObject event(HighwayServer server, String name) {
        // Events are scanned in the order the server returns them, so a repeated name yields its
        // earliest event.
        List<JSONObject> events = server.received("/events");
        for (JSONObject event : events) {
            if (name.equals(event.optString("name"))) {
                return event;
            }
        }
        return null;
    }

    /**
     * Posts to the server as another device would.
     */
    public static void postToServer(HighwayServer server, String path, JSONObject body) throws Exception {
        HttpResponse response = HighwayHttpClient.post(body, server.url() + "/" + path);
        // Any other status fails the calling test here, rather than letting a later wait time out.
        assertEquals(200, response.getStatusLine().getStatusCode());
    }

    public static JSONObject waitForEvent(final HighwayServer server, final String name) throws Exception {
        // event is called again for the return value; it picks the first match, the same one the
        // wait found as long as the server keeps earlier entries in place.
        waitFor(() -> event(server, name) != null);
        return event(server, name);
    }
}
