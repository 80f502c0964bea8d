/*
 * Plays three sync conflicts in a row, each built by changeOfflineAndReconnect. The client goes
 * offline and gives 10 local coins while the server's stored balance is changed. Reconnecting then
 * starts a sync that the current StateConflictResolver settles. The default keeps the server's
 * balance, while ResolveWithLocal and a custom resolver that keeps the local balances both keep
 * the local one and send it back. The finished and disconnected counters are shared between the
 * bus subscriber and the helper, which waits on them to know each step has ended.
 */
package com.dralatec.sync;

import static org.junit.Assert.assertEquals;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;
import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayCore;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;
import com.dralatec.levelup.LevelUp;
import com.dralatec.store.DralatecStore;
import com.dralatec.store.StoreInventory;
import com.dralatec.sync.events.StateSyncFinishedEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import server.HighwayServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = DralatecApp.class)
public class SyncConflictTest {

    private int finished = 0;
    private int disconnected = 0;
    private HighwayServer server;

    /**
     * Goes offline, earns 10 coins while the server's balance changes, then reconnects.
     */
    private void changeOfflineAndReconnect(int serverCoins) throws Exception {
        String url = server.url();
        HighwayConfig.getInstance().setUrls(url + "/offline", url);
        // Taking a snapshot of the counter makes the wait below need a new disconnect, not one
        // left over from earlier.
        final int before = disconnected;
        // Sending an event is what makes the client try the /offline URL and fail.
        HighwayCore.getInstance().sendEvent("offline", new JSONObject());
        TestSupport.waitFor(() -> disconnected > before);

        // In the three rounds the local balance becomes 110, then 120, and the server is set to
        // 100, 50 and 60.
        StoreInventory.giveVirtualItem("coins", 10);
        // This changes the server's stored state for this uid without the client knowing, which is
        // what makes the conflict.
        TestSupport.postToServer(server, "hotlanes/state/send", new JSONObject().put("gameKey", "game")
                .put("uid", HighwayCore.getInstance().getUid()).put("balances", coins(serverCoins)));

        HighwayConfig.getInstance().setUrls(url, url);
        final int finishedBefore = finished;
        // After the URLs are restored, this send reconnects, and the reconnect runs the sync that
        // finishes the round.
        HighwayCore.getInstance().sendEvent("online", new JSONObject());
        TestSupport.waitFor(() -> finished > finishedBefore);
    }

    private static JSONObject coins(int balance) throws JSONException {
        // Builds the balances shape {"coins":{"balance":n}} that the state sends use.
        return new JSONObject().put("coins", new JSONObject().put("balance", balance));
    }

    /**
     * Waits until the state last sent to the server holds that many coins.
     */
    private void waitForServerCoins(final int balance) throws Exception {
        // Only the last state sent is checked, because earlier sends hold older balances.
        TestSupport.waitFor(() -> {
            List<JSONObject> sends = server.received("hotlanes/state/send");
            return sends.get(sends.size() - 1).getJSONObject("balances").getJSONObject("coins").getInt("balance") == balance;
        });
    }

    @Test
    public void offlineChangesResolveWithRemoteLocalAndCustomState() throws Exception {
        server = TestSupport.startServer();
        BusProvider.getInstance().register(new Object() {
            @Subscribe public void on(StateSyncFinishedEvent e) { finished++; }
            @Subscribe public void on(HighwayNetworkDisconnectedEvent e) { disconnected++; }
        });
        GrowHighway.getInstance().initialize("game", "env");
        GrowSync.getInstance().initialize(false, true);
        DralatecStore.getInstance().initialize(SyncTest.ECONOMY);
        LevelUp.initialize("{}");
        // The first finished sync is the one from startup, before any conflict is made.
        TestSupport.waitFor(() -> finished == 1);

        // The default resolver takes the server's state.
        changeOfflineAndReconnect(100);
        // Local coins plus 10 lose to the server's 100.
        assertEquals(100, StoreInventory.getVirtualItemBalance("coins"));

        GrowSync.getInstance().StateConflictResolver = IStateConflictResolver.ResolveWithLocal;
        changeOfflineAndReconnect(50);
        // The local balance is 100 + 10 = 110, and it wins over the server's 50.
        assertEquals(110, StoreInventory.getVirtualItemBalance("coins"));
        // The local result is also sent back, so the server ends up with 110.
        waitForServerCoins(110);

        // A custom resolver gets the local state first and may keep part of it.
        GrowSync.getInstance().StateConflictResolver = new IStateConflictResolver() {
            @Override
            public void resolveConflict(JSONObject localState, JSONObject remoteState, JSONObject baseState, IStateConflictResolverCallback callback) {
                try {
                    // Only the balances part of the local state is handed back as the custom
                    // result.
                    callback.onResolve(ConflictResolveStrategy.CUSTOM, new JSONObject().put("balances", localState.get("balances")));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        changeOfflineAndReconnect(60);
        // The local balance is 110 + 10 = 120, and it is kept over the server's 60.
        assertEquals(120, StoreInventory.getVirtualItemBalance("coins"));
        waitForServerCoins(120);
    }
}
