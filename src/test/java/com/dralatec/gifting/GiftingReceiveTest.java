/*
 * Checks the receive path: a gift posted to the server for the Facebook profile "me" is fetched
 * after login, deleted on the server and handed out as 5 coins. giftForMe is shared with the other
 * gifting tests to put gifts on the server as another player would.
 */
package com.dralatec.gifting;

import static org.junit.Assert.assertEquals;

import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;
import com.dralatec.gifting.events.GiftHandOutSuccessEvent;
import com.dralatec.gifting.events.GiftsRetrieveFinishedEvent;
import com.dralatec.gifting.events.GiftsRetrieveStartedEvent;
import com.dralatec.highway.network.HighwayHttpClient;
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
public class GiftingReceiveTest {

    private final List<String> busEvents = new ArrayList<String>();

    /**
     * Another player sends facebook "me" a gift.
     */
    static void giftForMe(HighwayServer server, String itemId, int amount) throws Exception {
        // uid is the sender's, and toProvider with toProfileId "me" addresses the user loginAsMe
        // logs in as. The payload comes from the same GiftPayload class the client uses.
        JSONObject gift = new JSONObject().put("uid", "soc-google-friend").put("toProvider", GiftingSendTest.FACEBOOK)
                .put("toProfileId", "me").put("payload", new GiftPayload(itemId, amount, false).toJSONObject());
        // Unlike TestSupport.postToServer, this does not check the status.
        HighwayHttpClient.post(gift, server.url() + "/gifts/new");
    }

    @Test
    public void giftForThisUserIsFetchedDeletedAndHandedOut() throws Exception {
        HighwayServer server = TestSupport.startServer();
        giftForMe(server, "coins", 5);

        GiftingSendTest.start(new Object() {
            @Subscribe public void on(GiftsRetrieveStartedEvent e) { busEvents.add("retrieve started"); }
            @Subscribe public void on(GiftsRetrieveFinishedEvent e) { busEvents.add("retrieved " + e.GivenGifts.get(0).ID); }
            @Subscribe public void on(GiftHandOutSuccessEvent e) { busEvents.add("handed out " + e.EventGift.ID); }
        });
        // The three expected events are retrieve started, retrieved and handed out.
        TestSupport.waitFor(() -> busEvents.size() == 3);

        assertEquals("[retrieve started, retrieved gift-1, handed out gift-1]", busEvents.toString());
        // The fetch names only the logged-in provider, Facebook, whose value is 0, with profile id
        // "me".
        assertEquals("[{\"toProvider\":0,\"toProfileId\":\"me\"}]",
                server.received("gifts/fetch").get(0).getJSONArray("providers").toString());
        // The delete names the fetched gift's id.
        assertEquals("gift-1", server.received("gifts/delete").get(0).getString("giftId"));
        // The hand-out added the gift's 5 coins.
        assertEquals(5, StoreInventory.getVirtualItemBalance("coins"));
    }
}
