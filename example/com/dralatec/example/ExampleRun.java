/*
 * Drives one scripted session against the library that ExampleApp started. Each step calls a
 * module and then pumps the main looper for a fixed wall-clock time, so background results and bus
 * events can arrive before the next print. The steps are: wait for the connect, give coins and
 * sync a content pack, then log in with a social id. Next it gifts coins to that same profile and
 * logs out and in again to receive them. Last it posts a friend's state and fetches friends'
 * states for the leaderboard.
 */
package com.dralatec.example;

import com.dralatec.dlc.GrowDLC;
import com.dralatec.gifting.GrowGifting;
import com.dralatec.highway.HighwayConfig;
import com.dralatec.highway.HighwayCore;
import com.dralatec.highway.network.HighwayHttpClient;
import com.dralatec.insights.GrowInsights;
import com.dralatec.leaderboards.GrowLeaderboards;
import com.dralatec.profile.DralatecProfile;
import com.dralatec.profile.domain.IProvider;
import com.dralatec.store.StoreInventory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * Runs the example game under Robolectric: the ExampleApp starts the library, then this plays a
 * short session and prints what it got.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRun {

    /**
     * Loops on the wall clock rather than on a step count, running whatever is queued on the main
     * looper every 20 ms. For example, play(3000) makes about 150 rounds.
     */
    private static void play(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void play() throws Exception {
        // Gives the connect started by HighwayCore.initialize time to finish, so the uid printed
        // next is the one from the server's answer, if one came.
        play(3000);
        System.out.println("uid: " + HighwayCore.getInstance().getUid());

        // Adds 25 to the "coins" balance locally; this is the balance the gift below is taken
        // from.
        StoreInventory.giveVirtualItem("coins", 25);
        GrowDLC.getInstance().checkPackageStatus("levels_pack");
        GrowDLC.getInstance().startSync("levels_pack");
        play(2000);
        System.out.println("dlc files: " + GrowDLC.getInstance().getListOfFiles("levels_pack"));

        // Gifting: log in (social uid), send a gift to this same profile, then log out and in
        // again, which fetches it, deletes it on the server and hands it out.
        DralatecProfile.getInstance().login(IProvider.Provider.FACEBOOK, "player1");
        play(2000);
        System.out.println("uid after login: " + HighwayCore.getInstance().getUid());
        // Sends 3 coins to the profile just logged in, that is, to this same player, so the same
        // run can receive them again after the re-login.
        GrowGifting.getInstance().sendGift(IProvider.Provider.FACEBOOK.getValue(), "player1", "coins", 3, true);
        play(2000);
        System.out.println("coins after sending: " + StoreInventory.getVirtualItemBalance("coins"));
        DralatecProfile.getInstance().logoutFromAllProviders();
        play(2000);
        DralatecProfile.getInstance().login(IProvider.Provider.FACEBOOK, "player1");
        play(3000);
        System.out.println("coins after receiving: " + StoreInventory.getVirtualItemBalance("coins"));

        System.out.println("insights: " + GrowInsights.getInstance().getUserInsights().toJSONObject());

        // A friend's device has synced the friend's progression; the leaderboard fetches it.
        HighwayHttpClient.post(new JSONObject("{\"uid\":\"soc-facebook-friend1\",\"progression\":{\"worlds\":{\"main\":"
                + "{\"lastCompletedInnerWorld\":\"level_1\"}},\"scores\":{\"points\":{\"record\":120}}}}"),
                HighwayConfig.getInstance().getFullServicesUrl("hotlanes/state/send"));
        // Only friend1 has a posted state; friend2 has none.
        GrowLeaderboards.getInstance().fetchFriendsStates(IProvider.Provider.FACEBOOK.getValue(), Arrays.asList("friend1", "friend2"));
        play(2000);
    }
}
