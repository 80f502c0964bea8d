/*
 * Shows what happens when the server already has the same social user connected from another
 * device. A login then ends the state sync with USER_ALREADY_CONNECTED and logs that user out,
 * which clears the stored profile. Sync and logout events go into one list, so their order can be
 * checked by index.
 */
package com.dralatec.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;
import com.dralatec.highway.GrowHighway;
import com.dralatec.levelup.LevelUp;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.data.UserProfileStorage;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.profile.events.auth.LogoutFinishedEvent;
import com.dralatec.store.DralatecStore;
import com.dralatec.sync.events.StateSyncFailedEvent;
import com.dralatec.sync.events.StateSyncFinishedEvent;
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
public class SyncLogoutTest {

    private final List<Object> events = new ArrayList<Object>();

    @Test
    public void userConnectedElsewhereIsLoggedOut() throws Exception {
        HighwayServer server = TestSupport.startServer();
        BusProvider.getInstance().register(new Object() {
            @Subscribe public void on(StateSyncFinishedEvent e) { events.add(e); }
            @Subscribe public void on(StateSyncFailedEvent e) { events.add(e); }
            @Subscribe public void on(LogoutFinishedEvent e) { events.add(e); }
        });
        GrowHighway.getInstance().initialize("game", "env");
        GrowSync.getInstance().initialize(false, true);
        DralatecStore.getInstance().initialize(SyncTest.ECONOMY);
        LevelUp.initialize("{}");
        // The first event is the sync that finishes at startup.
        TestSupport.waitFor(() -> events.size() == 1);

        // The same social user is syncing on another device.
        TestSupport.postToServer(server, "hotlanes/state/connect", new JSONObject()
                .put("gameKey", "game").put("uid", "soc-facebook-fb-1").put("deviceId", "other"));
        DralatecProfile.getInstance().login(IProvider.Provider.FACEBOOK, "fb-1");
        // The three events are the startup finish, the sync failure after login, and the logout.
        TestSupport.waitFor(() -> events.size() == 3);

        // Index 1 is the failure, which comes before the logout.
        assertEquals(StateSyncErrorCode.USER_ALREADY_CONNECTED, ((StateSyncFailedEvent) events.get(1)).ErrorCode);
        assertEquals(IProvider.Provider.FACEBOOK, ((LogoutFinishedEvent) events.get(2)).Provider);
        // After the logout no Facebook profile is left in storage.
        assertNull(UserProfileStorage.getUserProfile(IProvider.Provider.FACEBOOK));
    }
}
