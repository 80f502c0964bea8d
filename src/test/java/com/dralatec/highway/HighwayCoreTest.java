/*
 * Drives the startup path of the highway client against a local test server. Initializing
 * GrowHighway should post four events on the shared bus, in this order: initialized, uid,
 * connected and sent-meta. It should also leave a device-only uid that later events carry and that
 * the key-value storage keeps. The recorder turns each bus event into a short label, so the whole
 * order can be compared as one string.
 */
package com.dralatec.highway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;
import com.dralatec.highway.events.GrowHighwayInitializedEvent;
import com.dralatec.highway.events.HighwayNetworkConnectedEvent;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;
import com.dralatec.highway.events.HighwaySentMetaEvent;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import server.HighwayServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = DralatecApp.class)
public class HighwayCoreTest {

    private final List<String> busEvents = new ArrayList<String>();

    private final Object recorder = new Object() {
        @Subscribe public void on(GrowHighwayInitializedEvent e) { busEvents.add("initialized"); }
        @Subscribe public void on(HighwayUidChangedEvent e) { busEvents.add("uid"); }
        @Subscribe public void on(HighwayNetworkConnectedEvent e) { busEvents.add("connected"); }
        @Subscribe public void on(HighwayNetworkDisconnectedEvent e) { busEvents.add("disconnected"); }
        @Subscribe public void on(HighwaySentMetaEvent e) { busEvents.add("meta"); }
    };

    @Test
    public void startGetsUidAndPostsStartEvents() throws Exception {
        HighwayServer server = TestSupport.startServer();
        // Registering before initialize is called makes sure the first event is not posted before
        // anyone listens.
        BusProvider.getInstance().register(recorder);

        GrowHighway.getInstance().initialize("game", "env");
        // "meta" is the last of the four events, so waiting for it means the list is complete
        // before it is compared.
        TestSupport.waitFor(() -> busEvents.contains("meta"));

        assertEquals("[initialized, uid, connected, meta]", busEvents.toString());
        String uid = HighwayCore.getInstance().getUid();
        // No social login happened, so the uid has the device form and the type is DEVICE_ONLY.
        assertTrue(uid.startsWith("dev-"));
        assertEquals(UidType.DEVICE_ONLY, HighwayCore.getInstance().getUidType());
        // Exactly one connect request reached the server, so the startup sent no second connect.
        assertEquals(1, server.received("connect").size());

        // An event goes straight to the server once connected, with the uid and keys.
        HighwayCore.getInstance().sendEvent("custom", new JSONObject().put("a", 1));
        JSONObject event = TestSupport.waitForEvent(server, "custom");
        assertEquals(uid, event.getString("uid"));
        assertEquals("game", event.getString("gameKey"));
        assertEquals(1, event.getJSONObject("extra").getInt("a"));
        assertEquals("1", event.getString("cv"));

        assertNotNull(GrowHighway.getInstance().getStorage());
        // The same uid is kept in storage under "highway.uid".
        assertEquals(uid, GrowHighway.getInstance().getStorage().get("highway.uid"));
    }
}
