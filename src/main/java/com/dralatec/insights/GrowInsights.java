package com.dralatec.insights;

import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.HighwayCore;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.insights.events.GrowInsightsInitialized;
import com.dralatec.insights.events.InsightsRefreshFailed;
import com.dralatec.insights.events.InsightsRefreshFinished;
import com.dralatec.insights.events.InsightsRefreshStarted;
import com.squareup.otto.Subscribe;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for taking care of the user insights that GrowInsights provides.
 */
public class GrowInsights {

    /**
     * Currently loaded user insights.
     */
    private UserInsights userInsights;

    /**
     * Insights service state
     */
    private boolean refreshing = false;
    /**
     * Cleared by shutdown, so initialize can run again after a 403 shutdown.
     */
    private boolean initialized = false;

    /**
     * Returns one and only instance of GrowInsights.
     *
     * @return instance.
     */
    public static GrowInsights getInstance() {
        // Creation happens under the class lock, so concurrent first calls cannot produce two
        // instances.
        synchronized (GrowInsights.class) {
            if (null == instance) {
                instance = new GrowInsights();
            }
        }

        return instance;
    }

    /**
     * Initializes the Insights service
     */
    public void initialize() {

        // Make sure not to initialize multiple times
        if (initialized) {
            DralatecUtils.LogDebug(TAG, "GrowInsights can't be initialized twice !");
            return;
        }

        // Initializing
        DralatecUtils.LogDebug(TAG, "GrowInsights is initializing...");


        // Load insights from cache
        loadCache();

        // loadCache writes through the static instance. That instance always exists here, because
        // the private constructor is reachable only via getInstance.
        initialized = true;

        // Start listening to events
        BusProvider.getInstance().register(this);

        // Notify we're initialized
        notifyInitialized();

        // Refresh only when a user id is already known
        if (HighwayCore.getInstance().getUid() != null) {
            // With no uid yet, the first refresh waits for HighwayUidChangedEvent, which arrives
            // through the registration above.
            refreshInsights();
        }
    }

    /**
     * Refreshes insights, fetching new insights from server.
     */
    public synchronized void refreshInsights() {

        // Make sure not already refreshing
        if (refreshing) {
            // Only one refresh runs at a time. The flag is cleared on success, on a parse error
            // and on request failure.
            DralatecUtils.LogDebug(TAG, "Couldn't start insights retrieval, since it's already running");
            return;
        }

        // Start refresh
        refreshing = true;
        notifyRefreshStarted();

        new Thread(new Runnable() {

            @Override
            public void run() {
            HighwayUtils.post("insights/fetch", new HighwayUtils.RequestCallback() {
                @Override
                public void prepare(JSONObject body) {
                }

                @Override
                public void onSuccess(JSONObject response) {

                    try {
                        // Got insights
                        DralatecUtils.LogDebug(TAG, "Insights retrieval was successful " + response.toString());

                        // Initialize insights objects using retrieved data
                        userInsights = new UserInsights(response.getJSONObject("userInsights"));

                        // Store new insights in cache
                        saveCache();

                        // Notify user insights retrieval finished
                        refreshing = false;
                        notifyRefreshFinished();
                    } catch (JSONException e) {
                        refreshing = false;
                        notifyRefreshFailed("Unable to get insights from server " + e.getLocalizedMessage());
                    }
                }

                @Override
                public void onFailure(String message, HttpResponse response) {
                    // The order matters here. The failure is reported first, and a 403 then shuts
                    // the service down before the flag is cleared.
                    notifyRefreshFailed(message);
                    checkForbidden(response);
                    refreshing = false;
                }
            });

            }
        }).run();
    }

    /**
     * Returns current user insights
     *
     * @return updated user insights
     */
    public UserInsights getUserInsights() {
        return userInsights;
    }

    /**
     * Returns current user's pay insights
     *
     * @return updated user pay insights
     */
    public UserInsights.PayInsights getUserPayInsights() {
        if (userInsights != null) {
            return userInsights.PayInsights;
        } else {
            // Never reached, since userInsights is only ever assigned non-null
            // objects.
            return null;
        }
    }

    /**
     * Refreshes insights when user id is changed.
     *
     * @param highwayUidChanged the user id change event
     */
    @Subscribe
    public void onHighwayUidChanged(HighwayUidChangedEvent highwayUidChanged) {
        // Each uid change requests a refresh. The request is dropped if one is already running.
        refreshInsights();
    }

    /**
     * Singleton instance
     */
    private static GrowInsights instance = null;

    ///// PRIVATE FUNCTIONS FROM HERE /////

    private GrowInsights() {
        // The service starts with empty insights, so getUserInsights returns an empty object
        // rather than null before any load.
        userInsights = new UserInsights();
    }

    /**
     * Shuts down the insights services.
     */
    private void shutdown() {
        // The service can be restarted with initialize, since shutdown clears the initialized
        // flag.
        DralatecUtils.LogDebug(TAG, "Shutting down GrowInsights!");
        initialized = false;
        // The empty insights are also written to the cache, so a later loadCache restores empty
        // data instead of the old data.
        userInsights = new UserInsights();
        saveCache();
        // After unregistering, uid changes no longer trigger refreshes.
        BusProvider.getInstance().unregister(this);
    }

    /**
     * Check whether we are forbidden by the server
     *
     * @param response the server's response
     * @return true if we've been forbidden
     */
    private boolean checkForbidden(HttpResponse response) {
        // A value of -1 stands for "no response", which is treated as not forbidden.
        int status = -1;
        if (response != null) {
            status = response.getStatusLine().getStatusCode();
        }
        // If status code is forbidden, shutdown insights
        if (status == HttpStatus.SC_FORBIDDEN) {
            DralatecUtils.LogError(TAG, "This application is not allowed use Insights, shutting it down!");
            shutdown();
            return true;
        }
        return false;
    }

    /**
     * Saves cache to storage
     */
    private void saveCache() {
        if (userInsights != null) {
            HighwayCore.getInstance().getStorage().put(USER_INSIGHTS_CACHE, userInsights.toJSONObject().toString());
        }
    }

    /**
     * Loads cache from storage
     */
    private static void loadCache() {
        try {
            String userInsightsStr = HighwayCore.getInstance().getStorage().get(USER_INSIGHTS_CACHE);

            // A missing or empty cache entry leaves the current insights untouched.
            if (userInsightsStr != null && !TextUtils.isEmpty(userInsightsStr)) {
                instance.userInsights = new UserInsights(new JSONObject(userInsightsStr));
            }
        } catch (JSONException e) {
            // A corrupt cache is only logged, and the insights stay as previously set.
            DralatecUtils.LogError(TAG, "An error occurred while reading UserInsights from storage");
        }
    }

    /**
     * Notifies "User insights retrieve started" event
     */
    private void notifyRefreshStarted() {
        DralatecUtils.LogDebug(TAG, "GrowInsights retrieval started!");
        BusProvider.getInstance().post(new InsightsRefreshStarted());
        // Each notification is posted on the local bus and also sent through HighwayCore with an
        // empty JSON payload.
        HighwayCore.getInstance().sendEvent("insights_retrieve_started", new JSONObject());
    }

    /**
     * posts Insights Initialized event
     */
    private void notifyInitialized() {
        DralatecUtils.LogDebug(TAG, "GrowInsights initialized!");
        BusProvider.getInstance().post(new GrowInsightsInitialized());
        HighwayCore.getInstance().sendEvent("insights_init", new JSONObject());
    }

    /**
     * posts Insights refresh finished event.
     */
    private void notifyRefreshFinished() {
        DralatecUtils.LogDebug(TAG, "GrowInsights retrieval finished!");
        BusProvider.getInstance().post(new InsightsRefreshFinished());
        HighwayCore.getInstance().sendEvent("insights_retrieve_finished", new JSONObject());
    }

    /**
     * posts Insights refresh failure event.
     *
     * @param message the reason to fail
     */
    private void notifyRefreshFailed(String message) {
        DralatecUtils.LogError(TAG, "GrowInsights retrieval failed: " + message);
        BusProvider.getInstance().post(new InsightsRefreshFailed());
        // The failure message reaches only the log. Neither the posted event nor the sent payload
        // contains it.
        HighwayCore.getInstance().sendEvent("insights_retrieve_failed", new JSONObject());
    }

    private static final String TAG = "DRALATEC GrowInsights";
    /**
     * This is the storage key for cached insights. Changing it orphans existing caches.
     */
    private static final String USER_INSIGHTS_CACHE = "dralatec.insights.user.cache";
}
