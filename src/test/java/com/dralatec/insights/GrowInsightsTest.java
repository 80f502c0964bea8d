/*
 * Follows a GrowInsights refresh from the start. Once GrowHighway has a uid, initialize leads to
 * one fetch whose answer fills the pay insights and is written to the storage cache. The test then
 * holds the server's monitor while calling refresh twice. This shows that a call made while
 * another refresh is running posts no events and sends no request.
 */
package com.dralatec.insights;

import static org.junit.Assert.assertEquals;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;
import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.HighwayCore;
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
import java.util.TreeMap;

import server.HighwayServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = DralatecApp.class)
public class GrowInsightsTest {

    private final List<String> busEvents = new ArrayList<String>();

    private final Object recorder = new Object() {
        @Subscribe public void on(InsightsRefreshStarted e) { busEvents.add("started"); }
        @Subscribe public void on(InsightsRefreshFinished e) { busEvents.add("finished"); }
        @Subscribe public void on(InsightsRefreshFailed e) { busEvents.add("failed"); }
    };

    @Test
    public void refreshesOnceUidExistsCachesAndRefusesASecondRunningRefresh() throws Exception {
        HighwayServer server = TestSupport.startServer();
        BusProvider.getInstance().register(recorder);

        GrowHighway.getInstance().initialize("game", "env");
        GrowInsights.getInstance().initialize();
        TestSupport.waitFor(() -> busEvents.contains("finished"));

        assertEquals("[started, finished]", busEvents.toString());
        // The fetch carries the uid that the highway core holds, which is why the refresh waits
        // for a uid to exist.
        assertEquals(HighwayCore.getInstance().getUid(), server.received("insights/fetch").get(0).getString("uid"));
        UserInsights.PayInsights pay = GrowInsights.getInstance().getUserPayInsights();
        // A TreeMap orders the genres by enum declaration order, so the string compare does not
        // depend on the order of the loaded map.
        assertEquals("{Arcade=3, Casual=1, Puzzle=2}", new TreeMap<Genre, Integer>(pay.PayRankByGenre).toString());
        assertEquals(0.45, pay.TimeOfPurchase.get(DayQuarter._6pm_12am), 0);
        // What a restart loads: the cache holds the same insights.
        String cache = GrowHighway.getInstance().getStorage().get("dralatec.insights.user.cache");
        // Building UserInsights from the cached JSON gives the same genre ranks as the in-memory
        // insights.
        assertEquals(pay.PayRankByGenre, new UserInsights(new JSONObject(cache)).PayInsights.PayRankByGenre);

        // The server answers only once the lock is let go, so the second call finds the first running.
        synchronized (server) {
            GrowInsights.getInstance().refreshInsights();
            GrowInsights.getInstance().refreshInsights();
        }
        // The two calls give only four events in all, so the second call added none.
        TestSupport.waitFor(() -> busEvents.size() == 4);
        assertEquals("[started, finished, started, finished]", busEvents.toString());
        // Two fetches in total, one from initialize and one from the first refresh call, show that
        // the second call sent nothing.
        assertEquals(2, server.received("insights/fetch").size());
    }
}
