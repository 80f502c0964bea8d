/*
 * Queries the Highway server for the states of a user's friends on one profile provider and
 * reports the outcome through bus events. A fetch call validates its input, posts a started event
 * on the caller's thread, then runs the request on a new thread whose callbacks post either a
 * finished event with parsed FriendState objects or a failed event. A shared disabled flag makes
 * every later fetch return false; it is set in the constructor when the profile module is absent,
 * or later on a 403 reply.
 */
package com.dralatec.leaderboards;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.leaderboards.events.FetchFriendsStatesFailedEvent;
import com.dralatec.leaderboards.events.FetchFriendsStatesFinishedEvent;
import com.dralatec.leaderboards.events.FetchFriendsStatesStartedEvent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrowLeaderboards {

    /**
     * Getter, as a singleton, for Query instance.
     *
     * @return Query instance.
     */
    public static GrowLeaderboards getInstance() {
        // The first call, made under the class lock, runs the constructor and so the dependency
        // check; later calls return the same object.
        synchronized (GrowLeaderboards.class) {
            if (instance == null) {
                instance = new GrowLeaderboards();
            }
        }

        return instance;
    }

    /**
     * Constructor.
     */
    public GrowLeaderboards() {
        DralatecUtils.LogDebug(TAG, "Grow Leaderboards is initializing...");

        // A failed check leaves providerValidator null, but the disabled flag makes
        // fetchFriendsStates return before the validator is ever used.
        if (!checkDependencies()) {
            shutDownQuery();
        }
    }

    /**
     * Starts a query for friends' state.
     *
     * @param providerId the profile provider to query for.
     * @param friendsIds ids of all friends we ask the user's state for.
     * @return true if the operation started successfully, false otherwise.
     */
    public synchronized boolean fetchFriendsStates(final int providerId, final List<String> friendsIds) {
        if (!isQueryEnabled()) {
            return false;
        }

        // Only ids equal to the value of some IProvider.Provider constant pass; any other id
        // returns false without posting an event.
        if (!providerValidator.isValidProvider(providerId)) {
            DralatecUtils.LogError(TAG, "Unable to start fetch friends' state query, since provider: " + providerId + " is not valid");
            return false;
        }

        // This is posted before the worker thread starts, so the started event comes before the
        // finished or failed event of the same call.
        postFriendsStatesStarted(providerId);

        // Each call gets its own thread, and true only means the request was launched, not that it
        // succeeded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HighwayUtils.post("query/friendsState", new HighwayUtils.RequestCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // The provider id here comes from the response, with optInt giving 0 when
                        // it is absent, while the failure path uses the id passed in.
                        postFriendsStatesFinished(response.optInt("providerId"), response.optJSONArray("friendsStates"));
                    }

                    @Override
                    public void onFailure(String errorMessage, HttpResponse response) {
                        // A 403 disables the query before the failure event is posted, so
                        // listeners reacting to that event already see further fetches rejected.
                        handleForbiddenResponse(response);
                        postFriendsStatesFailed(providerId, errorMessage);
                    }

                    @Override
                    public void prepare(JSONObject jsonObject) throws JSONException {
                        // prepare fills the request body, and friendsIds becomes a JSON array of
                        // the given ids.
                        jsonObject.put("providerId", providerId);
                        jsonObject.put("friendsIds", new JSONArray(friendsIds));
                    }
                });
            }
        }).start();

        return true;
    }

    private synchronized boolean isQueryEnabled() {
        if (disabled) {
            DralatecUtils.LogError(TAG, "Unable to start operation, since query is disabled");
            return false;
        }

        return true;
    }

    private synchronized void shutDownQuery() {
        DralatecUtils.LogDebug(TAG, "Shutting Query down!");

        disabled = true;
    }

    private boolean checkDependencies() {
        DralatecUtils.LogDebug(TAG, "Checking Query dependencies...");

        boolean profileInstalled = HighwayUtils.isProfileInstalled();
        if (profileInstalled) {
            DralatecUtils.LogDebug(TAG, "All dependencies have been located, Query will be initialized");
            providerValidator = new ProviderValidator();
            return true;
        }

        DralatecUtils.LogError(TAG, "Unable to find all dependencies for Query, Query will be disabled!");
        return false;
    }

    private boolean handleForbiddenResponse(HttpResponse response) {
        // A null response keeps -1, which can never equal 403, so it counts as a failure that is
        // not forbidden.
        int statusCode = -1;
        if (response != null) {
            statusCode = response.getStatusLine().getStatusCode();
        }

        if (statusCode == HttpStatus.SC_FORBIDDEN) {
            DralatecUtils.LogError(TAG, "This application is not allowed use Query, shutting down Query!");
            shutDownQuery();
            return true;
        }

        return false;
    }

    private void postFriendsStatesStarted(int providerId) {
        DralatecUtils.LogDebug(TAG, "Query friends states started for " + providerId);
        BusProvider.getInstance().post(new FetchFriendsStatesStartedEvent(providerId));
    }

    private void postFriendsStatesFinished(int providerId, JSONArray friendsStates) {
        DralatecUtils.LogDebug(TAG, "Query friends states finished for " + providerId);

        // A null array gives an empty list, and an entry that getJSONObject rejects is logged and
        // skipped; for three entries where the second is not an object, the event carries two
        // states.
        List<FriendState> friendStates = new ArrayList<FriendState>();
        if (friendsStates != null) {
            for (int i = 0; i < friendsStates.length(); i++) {
                try {
                    JSONObject friendStateJSONObject = friendsStates.getJSONObject(i);
                    FriendState friendState = new FriendState(friendStateJSONObject);
                    friendStates.add(friendState);
                } catch (JSONException e) {
                    DralatecUtils.LogError(TAG, "Unable to parse user from the server: " + e.getLocalizedMessage());
                }
            }
        }

        BusProvider.getInstance().post(new FetchFriendsStatesFinishedEvent(providerId, friendStates));
    }

    private void postFriendsStatesFailed(int providerId, String errorMessage) {
        DralatecUtils.LogDebug(TAG, "Query friends states failed for " + providerId + ": " + errorMessage);
        BusProvider.getInstance().post(new FetchFriendsStatesFailedEvent(providerId, errorMessage));
    }

    /**
     * Only ever set to true, by shutDownQuery, and nothing here resets it.
     */
    private boolean disabled = false;

    private ProviderValidator providerValidator = null;

    private static GrowLeaderboards instance = null;

    private static final String TAG = "DRALATEC GrowLeaderboards";
}
