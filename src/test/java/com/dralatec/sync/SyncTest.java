/*
 * Runs the whole sync flow against a local server. Initializing the store and LevelUp starts the
 * model sync and then the state sync. After that, the test sends live events, logs in to pull
 * another device's state, syncs again and resets. Every sync event lands in one list, in posting
 * order. The list is counted by type, and the checks read the server's record of received
 * requests.
 */
package com.dralatec.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.data.RewardStorage;
import com.dralatec.highway.GrowHighway;
import com.dralatec.levelup.LevelUp;
import com.dralatec.levelup.data.ScoreStorage;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.store.DralatecStore;
import com.dralatec.store.StoreInventory;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.sync.events.ModelSyncFinishedEvent;
import com.dralatec.sync.events.StateResetFinishedEvent;
import com.dralatec.sync.events.StateResetStartedEvent;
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
public class SyncTest {

    /**
     * Minimal store model with one currency and one good. It is package-visible because the other
     * sync tests pass it to the store too. The server's model adds the good "shield", checked
     * below.
     */
    static final String ECONOMY = "{\"currencies\":[{\"itemId\":\"coins\"}],\"goods\":[{\"itemId\":\"sword\"}]}";

    private final List<Object> events = new ArrayList<Object>();

    /**
     * Counts events of the given class or its subclasses, since the check uses isInstance.
     */
    private int count(Class<?> type) {
        int n = 0;
        for (Object event : events) {
            n += type.isInstance(event) ? 1 : 0;
        }
        return n;
    }

    /**
     * Returns the first received live event with that name, or null. A live event without a name
     * gives "" from optString and never matches.
     */
    private static JSONObject live(HighwayServer server, String name) {
        for (JSONObject event : server.received("hotlanes/state/live")) {
            if (name.equals(event.optString("name"))) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void syncsModelAndStateSendsLiveEventsAndResets() throws Exception {
        final HighwayServer server = TestSupport.startServer();
        BusProvider.getInstance().register(new Object() {
            @Subscribe public void on(ModelSyncFinishedEvent e) { events.add(e); }
            @Subscribe public void on(StateSyncFinishedEvent e) { events.add(e); }
            @Subscribe public void on(StateResetStartedEvent e) { events.add(e); }
            @Subscribe public void on(StateResetFinishedEvent e) { events.add(e); }
        });
        GrowHighway.getInstance().initialize("game", "env");
        GrowSync.getInstance().initialize(true, true);
        // Nothing is reset before the state is synced (counted at the end).
        GrowSync.getInstance().resetState();
        DralatecStore.getInstance().initialize(ECONOMY);
        LevelUp.initialize("{}");
        // Waits for the first finished state sync. The model sync's finished event comes before
        // it, as the index 0 check below expects.
        TestSupport.waitFor(() -> count(StateSyncFinishedEvent.class) == 1);

        // Meta-data sync applied the server's store model.
        assertEquals("[store]", ((ModelSyncFinishedEvent) events.get(0)).ChangedComponents.toString());
        List<String> goods = new ArrayList<String>();
        for (VirtualGood good : StoreInfo.getGoods()) {
            goods.add(good.getItemId());
        }
        assertTrue(goods.contains("shield"));
        // The first meta request sends -1 for the store's last update, because nothing was stored
        // yet.
        assertEquals(-1, server.received("hotlanes/meta").get(0).getLong("storeLastUpdate"));
        // After the sync, the server's store last update is kept in the default key-value storage
        // as a string.
        assertEquals("1700000000000", KeyValueStorage.getValue("dralatec.sync.store.meta.lastUpdate"));

        // The server held no state, so it asked for all of it.
        JSONObject sent = server.received("hotlanes/state/send").get(0);
        // With no state on the server, the client sent all three sections.
        assertTrue(sent.has("rewards") && sent.has("balances") && sent.has("progression"));

        // Live events reach the server once synced.
        StoreInventory.giveVirtualItem("coins", 5);
        BusProvider.getInstance().post(new com.dralatec.events.RewardGivenEvent("daily"));
        // Both live events are awaited because they reach the server asynchronously.
        TestSupport.waitFor(() -> live(server, "sync_c_balance_changed") != null && live(server, "sync_reward_given") != null);
        // The balance started at 0, so giving 5 coins reports a balance of 5.
        assertEquals(5, live(server, "sync_c_balance_changed").getJSONObject("extra").getInt("balance"));

        // Another device left a state for this social user; logging in pulls it.
        TestSupport.postToServer(server, "hotlanes/state/send", new JSONObject()
                .put("gameKey", "game").put("uid", "soc-facebook-fb-1").put("deviceId", "other")
                .put("balances", new JSONObject("{\"coins\":{\"balance\":70}}"))
                .put("rewards", new JSONObject("{\"daily\":{\"timesGiven\":3,\"lastGiven\":9,\"lastSeqIdxGiven\":0}}"))
                .put("progression", new JSONObject("{\"scores\":{\"top\":{\"latest\":4,\"record\":9}}}")));
        // The uid posted above is expected to be the one this Facebook login maps to, so the login
        // pulls that state.
        DralatecProfile.getInstance().login(IProvider.Provider.FACEBOOK, "fb-1");
        TestSupport.waitFor(() -> count(StateSyncFinishedEvent.class) == 2);
        // The pulled values replace the local ones: 70 coins, 3 times given, record 9.
        assertEquals(70, StoreInventory.getVirtualItemBalance("coins"));
        assertEquals(3, RewardStorage.getTimesGiven("daily"));
        assertEquals(9.0, ScoreStorage.getRecordScore("top"), 0);

        // Another sync under the same social uid keeps the state.
        StateSyncer.getInstance().startSync();
        TestSupport.waitFor(() -> count(StateSyncFinishedEvent.class) == 3);
        assertEquals(70, StoreInventory.getVirtualItemBalance("coins"));

        // Reset clears the server's and the local state.
        GrowSync.getInstance().resetState();
        TestSupport.waitFor(() -> count(StateResetFinishedEvent.class) == 1);
        assertEquals(1, count(StateResetStartedEvent.class));
        // This is the first reset request the server received, so the early resetState call sent
        // none, and it carries the social uid.
        assertEquals("soc-facebook-fb-1", server.received("hotlanes/state/reset").get(0).getString("uid"));
        assertEquals(0, StoreInventory.getVirtualItemBalance("coins"));
        assertEquals(0, RewardStorage.getTimesGiven("daily"));
        List<JSONObject> sends = server.received("hotlanes/state/send");
        // The latest state sent after the reset reports the cleared balance of 0.
        assertEquals(0, sends.get(sends.size() - 1).getJSONObject("balances").getJSONObject("coins").getInt("balance"));
    }
}
