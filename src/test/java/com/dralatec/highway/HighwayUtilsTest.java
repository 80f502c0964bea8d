/*
 * Exercises HighwayUtils.post on its own, with only the config initialized, and also the signature
 * helper. The private helper turns the asynchronous callback into a string through a blocking
 * queue. That lets each case be one string compare: a server reply, a 404 for an unknown path, and
 * a failure with no response when the device reports no active network.
 */
package com.dralatec.highway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;

import com.dralatec.DralatecApp;
import com.dralatec.TestSupport;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.HighwayServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = DralatecApp.class)
public class HighwayUtilsTest {

    /**
     * Posts and returns "success: <data>" or "failure: <status or -1>".
     */
    private static String post(String path, final String extraKey) throws Exception {
        // The queue hands the answer from whichever thread runs the callback to the test thread,
        // which waits on it with poll.
        final LinkedBlockingQueue<String> result = new LinkedBlockingQueue<String>();
        HighwayUtils.post(path, new HighwayUtils.RequestCallback() {
            @Override
            public void prepare(JSONObject model) throws JSONException {
                // prepare lets the caller add fields to the request model, and this key is later
                // looked for on the server to prove it was sent.
                model.put(extraKey, true);
            }

            @Override
            public void onSuccess(JSONObject data) {
                result.add("success: " + data);
            }

            @Override
            public void onFailure(String msg, HttpResponse response) {
                // A null response means the failure had no HTTP reply, and that case is recorded
                // as -1.
                result.add("failure: " + (response == null ? -1 : response.getStatusLine().getStatusCode()));
            }
        });
        String answer = result.poll(15, TimeUnit.SECONDS);
        // A null answer means neither callback ran within 15 seconds.
        assertNotNull(answer);
        return answer;
    }

    @Test
    public void postReportsSuccessAndFailure() throws Exception {
        HighwayServer server = TestSupport.startServer();
        // Only HighwayConfig is initialized here, yet the request still carries the game key, as
        // the check on the received request shows.
        HighwayConfig.getInstance().initialize("game", "env");

        assertTrue(post("insights/fetch", "fromPrepare").startsWith("success: {\"userInsights\""));
        JSONObject sent = server.received("insights/fetch").get(0);
        assertTrue(sent.getBoolean("fromPrepare"));
        assertEquals("game", sent.getString("gameKey"));

        assertEquals("failure: 404", post("no/such/service", "x"));

        ConnectivityManager manager = (ConnectivityManager) DralatecApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager shadow = Shadow.extract(manager);
        // Setting a null active network makes the device look offline to the code under test.
        shadow.setActiveNetworkInfo(null);
        assertEquals("failure: -1", post("insights/fetch", "x"));
        // The count is still 1, so the offline post failed without reaching the server.
        assertEquals(1, server.received("insights/fetch").size());
    }

    @Test
    public void signatureDependsOnlyOnTheMessage() {
        String signature = HighwayUtils.computeSignature("message one");
        assertNotNull(signature);
        // Equal input twice and different input once show that the result depends only on the
        // message.
        assertEquals(signature, HighwayUtils.computeSignature("message one"));
        assertNotEquals(signature, HighwayUtils.computeSignature("message two"));
    }
}
