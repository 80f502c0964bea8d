/*
 * Confirms that integration events posted on the bus reach the server as highway events under
 * fixed names such as st_c_balance_changed. Each event's fields arrive under extra, and the
 * integration name arrives beside them.
 */
package com.dralatec.highway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;
import com.dralatec.highway.events.intg.HAdClickedEvent;
import com.dralatec.highway.events.intg.HCurrencyBalanceChangedEvent;
import com.dralatec.highway.events.intg.HGateOpenedEvent;
import com.dralatec.highway.events.intg.HRewardGivenEvent;
import com.dralatec.highway.events.intg.HighwayIntegrationEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.HighwayServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = DralatecApp.class)
public class HighwayEventHandlerTest {

    /**
     * Every event is tagged with the same integration name before posting, because the copy the
     * server receives is checked for it.
     */
    private static void post(HighwayIntegrationEvent event) {
        event.setIntegration("partner");
        BusProvider.getInstance().post(event);
    }

    @Test
    public void integrationEventsReachServerUnderTheirNames() throws Exception {
        HighwayServer server = TestSupport.startServer();
        GrowHighway.getInstance().initialize("game", "env");

        post(new HCurrencyBalanceChangedEvent("coins", 80, -20));
        post(new HAdClickedEvent(2, "menu"));
        post(new HGateOpenedEvent("gate_1"));
        // The 3 in this call is the value later read back as timesGiven.
        post(new HRewardGivenEvent("daily", 1000L, 3, -1));

        // Each expected event is awaited by its name, so the checks do not rely on the order in
        // which the four posts reach the server.
        JSONObject store = TestSupport.waitForEvent(server, "st_c_balance_changed");
        assertEquals("partner", store.getString("integration"));
        // The whole extra object is compared as a string, so the key order itemId, balance,
        // amountAdded and the negative amount -20 must come through exactly as given.
        assertEquals("{\"itemId\":\"coins\",\"balance\":80,\"amountAdded\":-20}", store.getJSONObject("extra").toString());
        JSONObject ad = TestSupport.waitForEvent(server, "ad_ad_clicked").getJSONObject("extra");
        assertEquals(2, ad.getInt("adType"));
        assertEquals("menu", ad.getString("location"));
        assertEquals("gate_1", TestSupport.waitForEvent(server, "lu_gate_opened").getJSONObject("extra").getString("id"));
        JSONObject reward = TestSupport.waitForEvent(server, "co_reward_given").getJSONObject("extra");
        assertEquals(3, reward.getInt("timesGiven"));
        // A sequence index of -1 means none and is left out.
        assertFalse(reward.has("lastSeqIdxGiven"));
    }
}
