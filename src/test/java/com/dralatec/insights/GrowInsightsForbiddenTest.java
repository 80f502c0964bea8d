/*
 * Shows that GrowInsights loads what the storage cache holds at initialize. It also shows that a
 * refresh the server refuses for this game key ends in failure, empties the cached pay insights
 * and leaves the in-memory ones empty. The refusal comes from refuseGameKey on the test server.
 * The cache is seeded through the storage that GrowHighway.initialize provides, before
 * GrowInsights.initialize reads it.
 */
package com.dralatec.insights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.GrowHighway;
import com.dralatec.insights.events.InsightsRefreshFailed;
import com.dralatec.insights.events.InsightsRefreshFinished;
import com.dralatec.insights.events.InsightsRefreshStarted;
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
public class GrowInsightsForbiddenTest {

    private static final String CACHE = "dralatec.insights.user.cache";

    private final List<String> busEvents = new ArrayList<String>();

    private final Object recorder = new Object() {
        @Subscribe public void on(InsightsRefreshStarted e) { busEvents.add("started"); }
        @Subscribe public void on(InsightsRefreshFinished e) { busEvents.add("finished"); }
        @Subscribe public void on(InsightsRefreshFailed e) { busEvents.add("failed"); }
    };

    @Test
    public void startLoadsTheCacheAndA403ShutsDownAndClearsIt() throws Exception {
        HighwayServer server = TestSupport.startServer();
        server.refuseGameKey("game");
        BusProvider.getInstance().register(recorder);

        GrowHighway.getInstance().initialize("game", "env");
        // What an earlier run left in the cache, with a genre and a quarter this version doesn't know.
        final KeyValueStorage storage = GrowHighway.getInstance().getStorage();
        // By the asserts below, genre key "11" loads as Genre.Racing and quarter key "0" loads as
        // DayQuarter._12am_6am. Keys "99" and "x" must be skipped without breaking the load.
        storage.put(CACHE, "{\"pay\":{\"payRankByGenre\":{\"11\":4,\"99\":1},\"top\":{\"0\":0.5,\"x\":0.1}}}");
        GrowInsights.getInstance().initialize();
        UserInsights.PayInsights pay = GrowInsights.getInstance().getUserPayInsights();
        assertEquals(Integer.valueOf(4), pay.PayRankByGenre.get(Genre.Racing));
        assertEquals(0.5, pay.TimeOfPurchase.get(DayQuarter._12am_6am), 0);

        GrowInsights.getInstance().refreshInsights();
        // The wait covers both the failed event and the emptied cache, since the two need not
        // happen at the same moment.
        TestSupport.waitFor(() -> busEvents.contains("failed") && new JSONObject(storage.get(CACHE))
                .getJSONObject("pay").getJSONObject("payRankByGenre").length() == 0);
        // Only started and failed appear, so a refused refresh never posts finished.
        assertEquals("[started, failed]", busEvents.toString());
        // Both maps are empty in memory as well as in the cache.
        assertTrue(GrowInsights.getInstance().getUserPayInsights().PayRankByGenre.isEmpty());
        assertTrue(GrowInsights.getInstance().getUserPayInsights().TimeOfPurchase.isEmpty());
    }
}
