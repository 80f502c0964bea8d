/*
 * Checks the Highway components together, from before setup through logout. A LevelUp model sync
 * that failed before Highway was set up is sent once Highway connects, and the profile id of the
 * logged-in provider is stored. Reward, level and login events reach the server with their extra
 * fields. Logging in to Facebook gives a social uid, and logging out of all providers turns it
 * back into a device uid.
 */
package com.dralatec.highway;

import static org.junit.Assert.assertEquals;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;
import com.dralatec.data.RewardStorage;
import com.dralatec.events.RewardGivenEvent;
import com.dralatec.highway.components.LevelUpComponent;
import com.dralatec.highway.events.HighwayNetworkConnectedEvent;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.levelup.LevelUp;
import com.dralatec.levelup.events.LevelStartedEvent;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.domain.IProvider;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.HighwayServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = DralatecApp.class)
public class HighwayComponentsTest {

    @Test
    public void componentsForwardEventsStoreProfilesAndSyncLevelUpModel() throws Exception {
        HighwayServer server = TestSupport.startServer();
        final List<Object> connected = new ArrayList<Object>();
        final List<Object> uidChanges = new ArrayList<Object>();
        // Connection and uid changes are recorded; the number of uid changes is checked exactly at
        // the end.
        BusProvider.getInstance().register(new Object() {
            @Subscribe public void on(HighwayNetworkConnectedEvent e) { connected.add(e); }
            @Subscribe public void on(HighwayUidChangedEvent e) { uidChanges.add(e); }
        });
        LevelUp.initialize("{\"worlds\":{}}");
        // A model sync that fails, here because Highway isn't configured yet, leaves the model to send.
        LevelUpComponent failing = new LevelUpComponent();
        // levelupModel is marked as a key to sync.
        failing.onKeysLoaded(Collections.singletonList("levelupModel"));
        // The callback is empty because only the pending model matters here.
        failing.syncIfNeeded(() -> { });
        // This Google login happens before Highway starts; its profile id is expected in storage
        // after connection.
        DralatecProfile.getInstance().login(IProvider.Provider.GOOGLE, "g-7");
        // The daily reward state is seeded; its fields appear in the reward event's extra below.
        RewardStorage.resetRewardsState(new JSONObject("{\"daily\":{\"timesGiven\":2,\"lastGiven\":5,\"lastSeqIdxGiven\":1}}"));

        GrowHighway.getInstance().initialize("game", "env");
        // The model sync and the stored profile id are checked only after connection.
        TestSupport.waitFor(() -> !connected.isEmpty());

        // The server listed levelupModel, so the stored model was synced.
        assertEquals("{\"worlds\":{}}", server.received("sync").get(0).getJSONObject("payload").getJSONObject("levelupModel").toString());
        // The profile component stored the profile id of the logged-in provider.
        assertEquals("g-7", HighwayCore.getInstance().getStorage().get(HighwayCore.getInstance().getProviderKey("google")));

        // These events are posted straight to the bus, as the modules would post them.
        BusProvider.getInstance().post(new RewardGivenEvent("daily"));
        BusProvider.getInstance().post(new LevelStartedEvent("level_1"));
        DralatecProfile.getInstance().login(IProvider.Provider.FACEBOOK, "fb-1");

        // Events reach the server asynchronously, so each one is waited for by name.
        JSONObject reward = TestSupport.waitForEvent(server, "co_reward_given");
        assertEquals("dralatec", reward.getString("integration"));
        assertEquals("1", reward.getString("cv"));
        // timesGiven 2 and lastSeqIdxGiven 1 come from the state seeded before Highway started.
        assertEquals(2, reward.getJSONObject("extra").getInt("timesGiven"));
        assertEquals(1, reward.getJSONObject("extra").getInt("lastSeqIdxGiven"));
        assertEquals("1", TestSupport.waitForEvent(server, "lu_level_started").getString("lv"));
        JSONObject login = TestSupport.waitForEvent(server, "pr_login_finished");
        assertEquals("1", login.getString("pv"));
        assertEquals("fb-1", login.getJSONObject("extra").getString("profileId"));

        // The server answered the login with a social uid.
        TestSupport.waitFor(() -> uidChanges.size() == 2);
        // After the Facebook login there have been two uid changes, the latest one social.
        assertEquals(UidType.SOCIAL, HighwayCore.getInstance().getUidType());
        // The uid joins the provider name and profile id: facebook and fb-1.
        assertEquals("soc-facebook-fb-1", HighwayCore.getInstance().getUid());
        assertEquals("fb-1", HighwayCore.getInstance().getStorage().get(HighwayCore.getInstance().getProviderKey("facebook")));

        // Logging out of both providers gives the device uid once: events built under the social
        // uid and sent after the logout don't bring it back.
        DralatecProfile.getInstance().logoutFromAllProviders();
        // This event is sent after the logout to show it doesn't switch the uid back.
        HighwayCore.getInstance().sendEvent("after_logout", new JSONObject());
        TestSupport.waitForEvent(server, "after_logout");
        // The wait is for at least one more change; the exact count below rules out a second one.
        TestSupport.waitFor(() -> uidChanges.size() > 2);
        assertEquals(3, uidChanges.size());
        assertEquals(UidType.DEVICE_ONLY, HighwayCore.getInstance().getUidType());
    }
}
