/*
 * Checks that a refused friends-state fetch switches leaderboards off. The first fetch is accepted
 * and then fails. After that, fetchFriendsStates returns false and neither posts events nor
 * reaches the server.
 */
package com.dralatec.leaderboards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;
import com.dralatec.highway.GrowHighway;
import com.dralatec.leaderboards.events.FetchFriendsStatesFailedEvent;
import com.dralatec.leaderboards.events.FetchFriendsStatesFinishedEvent;
import com.dralatec.leaderboards.events.FetchFriendsStatesStartedEvent;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.HighwayServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = DralatecApp.class)
public class GrowLeaderboardsForbiddenTest {

    private final List<String> busEvents = new ArrayList<String>();

    private final Object recorder = new Object() {
        @Subscribe public void on(FetchFriendsStatesStartedEvent e) { busEvents.add("started"); }
        @Subscribe public void on(FetchFriendsStatesFinishedEvent e) { busEvents.add("finished"); }
        @Subscribe public void on(FetchFriendsStatesFailedEvent e) { busEvents.add("failed"); }
    };

    @Test
    public void forbiddenDisablesLeaderboards() throws Exception {
        HighwayServer server = TestSupport.startServer();
        server.refuseGameKey("game");
        BusProvider.getInstance().register(recorder);
        GrowHighway.getInstance().initialize("game", "env");

        // true only means the request was accepted; the outcome arrives later on the bus.
        assertTrue(GrowLeaderboards.getInstance().fetchFriendsStates(0, Arrays.asList("ann")));
        // Waiting for the failure makes sure the second call runs after leaderboards have been
        // switched off.
        TestSupport.waitFor(() -> busEvents.contains("failed"));
        assertFalse(GrowLeaderboards.getInstance().fetchFriendsStates(0, Arrays.asList("ann")));
        assertEquals("[started, failed]", busEvents.toString());
        // A single request means the refused call never went out.
        assertEquals(1, server.received("query/friendsState").size());
    }
}
