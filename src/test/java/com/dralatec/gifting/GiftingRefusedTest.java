/*
 * Checks sendGift's own checks, made before any request, and the server's refusal that follows.
 * Requests are queued instead of run so the test can count them. A forced gift against a refusing
 * server yields one fetch and one send. After the 403 the coins are not taken, and later sends
 * return false.
 */
package com.dralatec.gifting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;
import com.dralatec.gifting.events.GiftSendFailedEvent;
import com.dralatec.gifting.events.GiftSendStartedEvent;
import com.dralatec.store.StoreInventory;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import server.HighwayServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = DralatecApp.class)
public class GiftingRefusedTest {

    private static final int FACEBOOK = GiftingSendTest.FACEBOOK;
    private final List<String> busEvents = new ArrayList<String>();
    private final List<Runnable> requests = new ArrayList<Runnable>();

    @Test
    public void invalidGiftsAreRefusedAndA403ShutsGiftingDown() throws Exception {
        HighwayServer server = TestSupport.startServer();
        // Requests wait until the test lets them run.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        GiftingSendTest.start(new Object() {
            @Subscribe public void on(GiftSendStartedEvent e) { busEvents.add("started"); }
            @Subscribe public void on(GiftSendFailedEvent e) { busEvents.add("failed"); }
        });
        StoreInventory.giveVirtualItem("coins", 10);
        // Refused before any request: unknown provider, unknown item, forced gift beyond the balance.
        assertFalse(GrowGifting.getInstance().sendGift(99, "friend", "coins", 1));
        assertFalse(GrowGifting.getInstance().sendGift(FACEBOOK, "friend", "gems", 1));
        // 11 coins are asked for against a balance of 10.
        assertFalse(GrowGifting.getInstance().sendGift(FACEBOOK, "friend", "coins", 11, true));

        // The server refuses both the fetch on login and a forced gift: the gift costs nothing, the
        // first 403 shuts gifting down.
        server.refuseGameKey("game");
        // Returns true because the request is only queued, not yet answered.
        assertTrue(GrowGifting.getInstance().sendGift(FACEBOOK, "friend", "coins", 4, true));
        // The two queued requests are the fetch from login during start and this send, in that
        // order.
        assertEquals(2, requests.size());
        // Each request runs to completion on its own thread in queue order, so the fetch's refusal
        // comes before the send's.
        for (Runnable request : requests) {
            Thread thread = new Thread(request);
            thread.start();
            thread.join();
        }
        TestSupport.waitFor(() -> busEvents.contains("failed"));

        assertEquals("[started, failed]", busEvents.toString());
        // The send reached the server once; it was the answer that refused it.
        assertEquals(1, server.received("gifts/new").size());
        // The balance is still 10 because the forced gift was never accepted.
        assertEquals(10, StoreInventory.getVirtualItemBalance("coins"));
        // Gifting stays shut down, so a gift the balance covers is refused before any request.
        assertFalse(GrowGifting.getInstance().sendGift(FACEBOOK, "friend", "coins", 4, true));
    }
}
