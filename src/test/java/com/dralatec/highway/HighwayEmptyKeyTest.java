/*
 * Checks that initializing with an empty game key ends the connect attempt with a
 * network-disconnected event instead of a connection.
 */
package com.dralatec.highway;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = DralatecApp.class)
public class HighwayEmptyKeyTest {

    @Test
    public void emptyGameKeyEndsTheConnectAsFailed() throws Exception {
        TestSupport.startServer();
        final List<Object> disconnected = new ArrayList<Object>();
        BusProvider.getInstance().register(new Object() {
            @Subscribe public void on(HighwayNetworkDisconnectedEvent e) { disconnected.add(e); }
        });

        GrowHighway.getInstance().initialize("", "env");
        // There is no assertion, so the test depends only on this wait ending after a disconnect
        // event has been recorded.
        TestSupport.waitFor(() -> !disconnected.isEmpty());
    }
}
