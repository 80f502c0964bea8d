/*
 * Checks that an event sent while the server cannot be reached is held, then delivered ahead of a
 * later event once the connection works again. Pointing the first URL at a path under /offline
 * makes connecting fail. The test counts disconnect events on the bus to know when each failed
 * attempt has ended.
 */
package com.dralatec.highway;

import static org.junit.Assert.assertEquals;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;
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
public class HighwayOfflineTest {

    private final List<String> busEvents = new ArrayList<String>();

    private final Object recorder = new Object() {
        @Subscribe public void on(HighwayNetworkDisconnectedEvent e) { busEvents.add("disconnected"); }
    };

    @Test
    public void eventSentOfflineIsCachedAndSentAfterConnect() throws Exception {
        HighwayServer server = TestSupport.startServer();
        String url = server.url();
        // Only the first URL is bent to the /offline path, and the second stays on the server.
        HighwayConfig.getInstance().setUrls(url + "/offline", url);
        BusProvider.getInstance().register(recorder);

        GrowHighway.getInstance().initialize("game", "env");
        TestSupport.waitFor(() -> busEvents.contains("disconnected"));

        HighwayCore.getInstance().sendEvent("while_offline", new JSONObject());
        // A second "disconnected" entry after the first one shows that the send tried to connect
        // again and failed again.
        TestSupport.waitFor(() -> busEvents.lastIndexOf("disconnected") > busEvents.indexOf("disconnected"));
        // The server has received no events yet, so the event sent while offline is still held on
        // the client.
        assertEquals(0, server.received("events").size());

        HighwayConfig.getInstance().setUrls(url, url);
        HighwayCore.getInstance().sendEvent("back_online", new JSONObject());
        TestSupport.waitForEvent(server, "back_online");
        List<JSONObject> sent = server.received("events");
        // The held event arrives first, and it carries the same uid the client has now.
        assertEquals("while_offline", sent.get(0).getString("name"));
        assertEquals(HighwayCore.getInstance().getUid(), sent.get(0).getString("uid"));
        // Exactly two events arrive, so the held event was sent once and not repeated.
        assertEquals(2, sent.size());
    }
}
