/*
 * Checks that a fetched gift is handed out only when its delete succeeds. Two gifts for "me" are
 * put on the server. Every AsyncTask is then queued in requests instead of run, so the test
 * decides when the fetch and each delete run. Between the fetch and the deletes, the test removes
 * gift-2 on the server itself, so only gift-1's coins reach the inventory.
 */
package com.dralatec.gifting;

import static org.junit.Assert.assertEquals;

import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;
import com.dralatec.gifting.events.GiftHandOutFailedEvent;
import com.dralatec.gifting.events.GiftHandOutSuccessEvent;
import com.dralatec.highway.network.HighwayHttpClient;
import com.dralatec.store.StoreInventory;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.HighwayServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = DralatecApp.class)
public class GiftingDeleteFailedTest {

    private final List<String> busEvents = new ArrayList<String>();
    /**
     * The list is synchronized because the executor may add tasks from a request's thread while
     * the test thread counts and removes them.
     */
    private final List<Runnable> requests = Collections.synchronizedList(new ArrayList<Runnable>());

    /**
     * The oldest queued task runs on its own thread and is joined, so it finishes before the test
     * goes on; with nothing queued, remove throws IndexOutOfBoundsException.
     */
    private void runRequest() throws InterruptedException {
        Thread thread = new Thread(requests.remove(0));
        thread.start();
        thread.join();
    }

    @Test
    public void onlyDeletedGiftsAreHandedOut() throws Exception {
        HighwayServer server = TestSupport.startServer();
        GiftingReceiveTest.giftForMe(server, "coins", 5);
        GiftingReceiveTest.giftForMe(server, "sword", 1);
        // Requests wait until the test lets them run.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);

        GiftingSendTest.start(new Object() {
            @Subscribe public void on(GiftHandOutSuccessEvent e) { busEvents.add("handed out " + e.EventGift.ID); }
            @Subscribe public void on(GiftHandOutFailedEvent e) { busEvents.add("failed " + e.EventGift.ID); }
        });
        TestSupport.waitFor(() -> requests.size() == 1);
        runRequest(); // the fetch, which asks to delete both gifts
        // The fetch queues two deletes, one per gift.
        TestSupport.waitFor(() -> requests.size() == 2);

        // The sword gift goes from the server before this client deletes it.
        HighwayHttpClient.post(new JSONObject().put("giftId", "gift-2"), server.url() + "/gifts/delete");
        // Each delete runs to the end before the next one, so both answers are in before the
        // events are awaited.
        runRequest();
        runRequest();
        TestSupport.waitFor(() -> busEvents.size() == 2);

        // gift-2's delete failed, so it is reported as failed, while gift-1 is handed out.
        assertEquals("[failed gift-2, handed out gift-1]", busEvents.toString());
        assertEquals(5, StoreInventory.getVirtualItemBalance("coins"));
        // The sword gift gave nothing because its delete failed.
        assertEquals(0, StoreInventory.getVirtualItemBalance("sword"));
    }
}
