/*
 * Sends a forced gift from a Facebook-logged-in user. It checks what reached the server, that the
 * coins were taken once the gift was accepted, and the analytics event for it. start, startModules
 * and loginAsMe are the shared setup for the other gifting tests. They register the recorder,
 * start Highway, gifting, store and profile, wait for the network-connected event, then log in and
 * wait for the uid change. ECONOMY gives the store one currency, coins, and one good, sword.
 */
package com.dralatec.gifting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;
import com.dralatec.gifting.events.GiftSendFinishedEvent;
import com.dralatec.gifting.events.GiftSendStartedEvent;
import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.HighwayCore;
import com.dralatec.highway.UidType;
import com.dralatec.highway.events.HighwayNetworkConnectedEvent;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.store.DralatecStore;
import com.dralatec.store.StoreInventory;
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
public class GiftingSendTest {

    static final String ECONOMY = "{\"currencies\":[{\"itemId\":\"coins\"}],\"goods\":[{\"itemId\":\"sword\"}]}";
    /**
     * This is the numeric provider value that sendGift takes and that the server's toProvider
     * field holds.
     */
    static final int FACEBOOK = IProvider.Provider.FACEBOOK.getValue();

    private final List<String> busEvents = new ArrayList<String>();

    /**
     * The example's start: the modules start, Highway connects, then the user logs in as facebook
     * "me" and gets a social uid.
     */
    static void start(Object recorder) throws Exception {
        startModules(recorder);
        // Login runs only after startModules has seen the connected event.
        loginAsMe();
    }

    static void startModules(Object recorder) throws Exception {
        final List<Object> connected = new ArrayList<Object>();
        // The listener is registered before any module is initialized, so the connected event
        // can't arrive before it.
        BusProvider.getInstance().register(new Object() {
            @Subscribe public void on(HighwayNetworkConnectedEvent e) { connected.add(e); }
        });
        // The caller's recorder is registered before the modules start, so it also sees what they
        // post on start.
        BusProvider.getInstance().register(recorder);
        GrowHighway.getInstance().initialize("game", "env");
        GrowGifting.getInstance().initialize();
        DralatecStore.getInstance().initialize(ECONOMY);
        DralatecProfile.getInstance().initialize();
        TestSupport.waitFor(() -> !connected.isEmpty());
    }

    static void loginAsMe() throws Exception {
        final List<Object> uidChanged = new ArrayList<Object>();
        BusProvider.getInstance().register(new Object() {
            @Subscribe public void on(HighwayUidChangedEvent e) { uidChanged.add(e); }
        });
        DralatecProfile.getInstance().login(IProvider.Provider.FACEBOOK, "me");
        TestSupport.waitFor(() -> !uidChanged.isEmpty());
        // The uid change must give a social uid, not just any uid.
        assertEquals(UidType.SOCIAL, HighwayCore.getInstance().getUidType());
    }

    @Test
    public void forcedGiftIsSentAndPaidForOnceAccepted() throws Exception {
        HighwayServer server = TestSupport.startServer();
        start(new Object() {
            @Subscribe public void on(GiftSendStartedEvent e) { busEvents.add("started"); }
            @Subscribe public void on(GiftSendFinishedEvent e) { busEvents.add("finished " + e.EventGift.ID); }
        });
        StoreInventory.giveVirtualItem("coins", 10);

        // A forced gift of 4 of the 10 coins goes to a Google friend, although the user is logged
        // in with Facebook.
        assertTrue(GrowGifting.getInstance().sendGift(IProvider.Provider.GOOGLE.getValue(), "friend", "coins", 4, true));
        TestSupport.waitFor(() -> busEvents.size() == 2);

        assertEquals("[started, finished gift-1]", busEvents.toString());
        JSONObject sent = server.received("gifts/new").get(0);
        // The sender's uid is the social uid built from provider name and profile id.
        assertEquals("soc-facebook-me", sent.getString("uid"));
        assertEquals("friend", sent.getString("toProfileId"));
        assertEquals(4, sent.getJSONObject("payload").getInt("itemsAmount"));
        // The balance is 10 - 4 = 6 once the server accepted the gift.
        assertEquals(6, StoreInventory.getVirtualItemBalance("coins"));
        // The analytics event carries the id the server gave the gift.
        assertEquals("gift-1", TestSupport.waitForEvent(server, "gift_send_finished").getJSONObject("extra").getString("giftId"));

        // A store started again (a newer economy) leaves gifting ready.
        DralatecStore.getInstance().initialize(ECONOMY);
        // This unforced 1-coin gift returning true shows gifting is still set up after the store
        // restarts.
        assertTrue(GrowGifting.getInstance().sendGift(IProvider.Provider.GOOGLE.getValue(), "friend", "coins", 1));
    }
}
