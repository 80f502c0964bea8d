/*
 * Covers GrowLeaderboards.fetchFriendsStates against states the test server has stored. A state is
 * first sent straight to the server for soc-google-ann. A fetch for ann and bob under the Google
 * provider then finishes with only ann, whose worlds and scores come back as last completed inner
 * worlds and records. The recorder keeps whole events so that their fields can be read.
 */
package com.dralatec.leaderboards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;
import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.network.HighwayHttpClient;
import com.dralatec.leaderboards.events.FetchFriendsStatesFailedEvent;
import com.dralatec.leaderboards.events.FetchFriendsStatesFinishedEvent;
import com.dralatec.leaderboards.events.FetchFriendsStatesStartedEvent;
import com.dralatec.profile.domain.IProvider;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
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
public class GrowLeaderboardsTest {

    private final List<Object> busEvents = new ArrayList<Object>();

    private final Object recorder = new Object() {
        @Subscribe public void on(FetchFriendsStatesStartedEvent e) { busEvents.add(e); }
        @Subscribe public void on(FetchFriendsStatesFinishedEvent e) { busEvents.add(e); }
        @Subscribe public void on(FetchFriendsStatesFailedEvent e) { busEvents.add(e); }
    };

    @Test
    public void fetchesTheStoredStatesOfKnownFriends() throws Exception {
        HighwayServer server = TestSupport.startServer();
        BusProvider.getInstance().register(recorder);
        GrowHighway.getInstance().initialize("game", "env");
        // Ann's progression as her state sync sent it.
        JSONObject progression = new JSONObject("{\"worlds\":{\"main\":{\"completed\":false,"
                + "\"lastCompletedInnerWorld\":\"level_1\"}},\"scores\":{\"points\":{\"latest\":80,\"record\":120}}}");
        // The state is placed with a direct HTTP post under the uid soc-google-ann, which the
        // Google fetch for profile ann then finds.
        HighwayHttpClient.post(new JSONObject().put("uid", "soc-google-ann").put("progression", progression),
                server.url() + "/hotlanes/state/send");

        int google = IProvider.Provider.GOOGLE.getValue();
        // Bob is included but has nothing stored, so he tests that missing friends are dropped.
        assertTrue(GrowLeaderboards.getInstance().fetchFriendsStates(google, Arrays.asList("ann", "bob")));
        // Two events means started plus one ending, whether finished or failed.
        TestSupport.waitFor(() -> busEvents.size() == 2);

        assertEquals(google, ((FetchFriendsStatesStartedEvent) busEvents.get(0)).ProviderId);
        FetchFriendsStatesFinishedEvent finished = (FetchFriendsStatesFinishedEvent) busEvents.get(1);
        assertEquals(google, finished.ProviderId);
        // Only ann comes back, because bob had no stored state.
        assertEquals(1, finished.FriendsStates.size());
        FriendState ann = finished.FriendsStates.get(0);
        assertEquals("ann", ann.ProfileId);
        // The inner world is reported even though the world's completed flag is false.
        assertEquals("{main=level_1}", ann.LastCompletedWorlds.toString());
        // The record 120 is kept rather than the latest score 80, and the number comes back as a
        // double.
        assertEquals("{points=120.0}", ann.Records.toString());
    }

    @Test
    public void invalidProviderIsRefusedBeforeAnyRequest() {
        BusProvider.getInstance().register(recorder);
        // 14 is refused with false, and this test starts no server.
        assertFalse(GrowLeaderboards.getInstance().fetchFriendsStates(14, Arrays.asList("ann")));
        // No started event means the provider is checked before anything is posted or sent.
        assertTrue(busEvents.isEmpty());
    }
}
