/*
 * Tests two sync rules. The first is the state diff inside StateSyncer's private inner
 * AsyncStateSyncer, which the test reaches by reflection. The second is a meta-data sync whose
 * model update fails: it must end with a single failure event and leave meta-data unsynced. The
 * diff helpers return the difference as a JSON string, or null when there is none. The second test
 * serves a temporary copy of test data and waits on events collected from the bus.
 */
package com.dralatec.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;
import com.dralatec.highway.GrowHighway;
import com.dralatec.levelup.LevelUp;
import com.dralatec.store.DralatecStore;
import com.dralatec.sync.events.ModelSyncFailedEvent;
import com.dralatec.sync.events.ModelSyncFinishedEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;


@RunWith(RobolectricTestRunner.class)
@Config(application = DralatecApp.class)
public class SyncRulesTest {

    /**
     * Parses the local side, so a test can write both states as JSON text.
     */
    private static String diff(String remote, String local) throws Exception {
        return diff(remote, new JSONObject(local));
    }

    /**
     * The enclosing StateSyncer singleton is passed to the constructor because it takes a
     * StateSyncer. Both the constructor and diffStates need setAccessible, or invoke and
     * newInstance throw IllegalAccessException. Remote is always parsed from text, while local can
     * carry Long or Double values that text parsing would not produce.
     */
    private static String diff(String remote, JSONObject local) throws Exception {
        Class<?> syncer = Class.forName("com.dralatec.sync.StateSyncer$AsyncStateSyncer");
        Constructor<?> constructor = syncer.getDeclaredConstructor(StateSyncer.class);
        constructor.setAccessible(true);
        Method diffStates = syncer.getDeclaredMethod("diffStates", JSONObject.class, JSONObject.class);
        diffStates.setAccessible(true);
        Object result = diffStates.invoke(constructor.newInstance(StateSyncer.getInstance()), new JSONObject(remote), local);
        return result == null ? null : result.toString();
    }

    @Test
    public void diffComparesNumbersArraysAndKeysMissingLocally() throws Exception {
        // Integer against Double or Long compares as a number.
        assertNull(diff("{\"a\":5,\"b\":5}", new JSONObject().put("a", 5.0).put("b", 5L)));
        // A real difference names both sides: remote 5 against local 6L gives
        // {"a":{"remote":5,"local":6}}.
        assertEquals("{\"a\":{\"remote\":5,\"local\":6}}", diff("{\"a\":5}", new JSONObject().put("a", 6L)));
        // Nested objects are compared key by key, and the difference keeps the path, here o.k.
        assertEquals("{\"o\":{\"k\":{\"remote\":1,\"local\":2}}}", diff("{\"o\":{\"k\":1}}", "{\"o\":{\"k\":2}}"));
        // Remote [1,2,3] against local [1] lists the two extra remote elements, each with only a
        // remote value.
        assertEquals("{\"arr\":[{\"remote\":2},{\"remote\":3}]}", diff("{\"arr\":[1,2,3]}", "{\"arr\":[1]}"));
        // A key missing locally is reported with its remote value and no local entry.
        assertEquals("{\"x\":{\"remote\":1}}", diff("{\"x\":1}", "{}"));
        // The diff runs from remote to local only, so a key present only locally is not reported
        // and the result is null.
        assertNull(diff("{}", "{\"y\":1}"));
    }

    @Test
    public void componentFailingToApplyMetaDataStopsFinalize() throws Exception {
        // A fresh temporary directory holds this test's server data, so the core.json written
        // below affects only this run.
        File data = Files.createTempDirectory("highway").toFile();
        TestSupport.copyData(data, "meta/store.json");
        // The server's core.json holds only a lastUpdate. With it, the test expects the model
        // update to fail.
        Files.write(new File(data, "meta/core.json").toPath(), "{\"lastUpdate\": 5}".getBytes());
        TestSupport.startServer(data);

        // Bus subscribers fill this list on the main thread, in posting order.
        final List<Object> events = new ArrayList<Object>();
        // Otto finds the two @Subscribe methods by reflection and picks one by the event's class.
        BusProvider.getInstance().register(new Object() {
            @Subscribe public void on(ModelSyncFailedEvent e) { events.add(e); }
            @Subscribe public void on(ModelSyncFinishedEvent e) { events.add(e); }
        });
        GrowHighway.getInstance().initialize("game", "env");
        GrowSync.getInstance().initialize(true, false);
        DralatecStore.getInstance().initialize(SyncTest.ECONOMY);
        LevelUp.initialize("{}");
        // Waits for the first event only; the next three assertions check which event it was and
        // what followed.
        TestSupport.waitFor(() -> !events.isEmpty());

        assertEquals(ModelSyncErrorCode.UPDATE_MODEL_ERROR, ((ModelSyncFailedEvent) events.get(0)).ErrorCode);
        assertFalse(ModelSyncer.getInstance().isMetaDataSynced());
        // A single event shows that no ModelSyncFinishedEvent followed the failure by the time of
        // this check.
        assertEquals(1, events.size());
    }
}
