/*
 * Starts the library when the Robolectric process creates the application. It takes both Highway
 * URLs from the highway.url system property and registers the printer. Only then does it
 * initialize each module, feeding the level and store modules small inline JSON.
 */
package com.dralatec.example;

import com.dralatec.BusProvider;
import com.dralatec.DralatecApp;
import com.dralatec.dlc.GrowDLC;
import com.dralatec.gifting.GrowGifting;
import com.dralatec.highway.GrowHighway;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.insights.GrowInsights;
import com.dralatec.levelup.LevelUp;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.store.DralatecStore;
import com.dralatec.sync.GrowSync;

/**
 * The game's part: an Application that points the library at the Highway named by the
 * "highway.url" setting and starts every module.
 */
public class ExampleApp extends DralatecApp {

    /**
     * One currency, "coins", and one equippable good, "sword", with an empty upgrade list;
     * ExampleRun gives and gifts "coins".
     */
    static final String ECONOMY = "{\"currencies\":[{\"itemId\":\"coins\",\"name\":\"Coins\"}],"
            + "\"goods\":[{\"itemId\":\"sword\",\"name\":\"Sword\",\"equippable\":true,\"upgrades\":[]}]}";

    @Override
    public void onCreate() {
        super.onCreate();
        // When the property is not set this is null, and null is passed on as both URLs.
        String url = System.getProperty("highway.url");
        HighwayConfig.getInstance().setUrls(url, url);
        // Registered before any module initializes, so the initialized events posted inside each
        // initialize call reach the printer.
        BusProvider.getInstance().register(new EventPrinter());

        GrowHighway.getInstance().initialize("example_game", "example_env");
        GrowSync.getInstance().initialize(true, true);
        GrowGifting.getInstance().initialize();
        LevelUp.initialize("{\"worlds\":{\"main\":{\"levels\":[\"level_1\"]}}}");
        DralatecStore.getInstance().initialize(ECONOMY);
        DralatecProfile.getInstance().initialize();
        GrowInsights.getInstance().initialize();
        GrowDLC.getInstance().initialize();
    }
}
