/*
 * Singleton that owns the Highway session. initialize loads the saved uid and its type, builds the
 * components and calls connect. connect queues performConnect on the single worker thread.
 * performConnect posts the stored social ids, adopts the uid in the answer, hands the returned
 * keys to the components and chains their syncs. It then sends meta-data and flushes cached
 * events. dispatch builds events from the default params, lets every component add to them, and
 * either sends them on the worker or caches them and starts a connect. The connected and
 * connecting flags, guarded by the instance lock, allow one pending connect at a time. Any failed
 * send marks the session disconnected, so the next dispatch reconnects.
 */
package com.dralatec.highway;

import android.text.TextUtils;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.components.BaseHighwayComponent;
import com.dralatec.highway.components.LevelUpComponent;
import com.dralatec.highway.components.ProfileComponent;
import com.dralatec.highway.components.RewardComponent;
import com.dralatec.highway.events.GrowHighwayInitializedEvent;
import com.dralatec.highway.events.HighwayNetworkConnectedEvent;
import com.dralatec.highway.events.HighwayNetworkDisconnectedEvent;
import com.dralatec.highway.events.HighwaySentMetaEvent;
import com.dralatec.highway.events.HighwayUidChangedEvent;
import com.dralatec.highway.network.HighwayHttpClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The heart of the Highway: connects to the back end, keeps the user id, sends events (caching
 * them while offline) and runs the components. Network work runs in order on one background
 * thread.
 */
public class HighwayCore extends GrowHighway {

    private static final String TAG = "DRALATEC HighwayCore";
    /**
     * Persist the uid and its type across runs; the type is saved as its int value written as a
     * string.
     */
    private static final String UID_KEY = "highway.uid";
    private static final String UID_TYPE_KEY = "highway.uid.type";

    /**
     * Result of a component's sync.
     */
    public interface SyncCallback {
        void onSuccess();
        void onFailure();
    }

    private static HighwayCore instance = null;

    /**
     * Connects, event sends and cache flushes run one at a time in the order they were queued. An
     * event sent while a connect is queued waits until that connect finishes.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<BaseHighwayComponent> components = new ArrayList<BaseHighwayComponent>();
    private KeyValueStorage storage;
    private CacheStorage eventCache;
    private String uid;
    private UidType uidType = UidType.DEVICE_ONLY;
    /**
     * Idle means neither flag is set. connecting means a performConnect is queued or running.
     * connected means the last connect finished and no send has failed since. The code that
     * changes them always clears connecting when it sets connected.
     */
    private boolean initialized = false;
    private boolean connected = false;
    private boolean connecting = false;

    /**
     * Creation happens under the class lock, so two threads calling this first see the same
     * instance.
     */
    public static HighwayCore getInstance() {
        synchronized (HighwayCore.class) {
            if (instance == null) {
                instance = new HighwayCore();
            }
        }
        return instance;
    }

    private HighwayCore() {
    }

    @Override
    public synchronized void initialize(String gameKey, String envKey) {
        if (initialized) {
            DralatecUtils.LogDebug(TAG, "Highway can't be initialized twice !");
            return;
        }
        HighwayConfig.getInstance().initialize(gameKey, envKey);
        storage = new KeyValueStorage(HighwayConfig.getInstance().getDbName());
        uid = storage.get(UID_KEY);
        String type = storage.get(UID_TYPE_KEY);
        if (!TextUtils.isEmpty(type)) {
            // The type is read back with Integer.parseInt, so a stored value that isn't a number
            // throws NumberFormatException here.
            uidType = UidType.fromValue(Integer.parseInt(type));
        }
        eventCache = new CacheStorage("events", "highway.event.", storage, false);

        // The list order is the order of the sync chain in syncComponents: rewards first, then
        // profile and level-up when those modules are present.
        components.add(new RewardComponent());
        if (HighwayUtils.isProfileInstalled()) {
            components.add(new ProfileComponent());
        }
        if (HighwayUtils.isLevelUpInstalled()) {
            components.add(new LevelUpComponent());
        }

        BusProvider.getInstance().register(new HighwayEventHandler());
        initialized = true;
        BusProvider.getInstance().post(new GrowHighwayInitializedEvent());
        // Called under the same lock it takes itself; the lock is re-entrant, so this only queues
        // the first connect.
        connect();
    }

    @Override
    public String getDBKeyForIntegration(String key) {
        return "highway.integration." + key;
    }

    @Override
    public KeyValueStorage getStorage() {
        return storage;
    }

    public synchronized String getUid() {
        return uid;
    }

    public synchronized UidType getUidType() {
        return uidType;
    }

    /**
     * True when a profile id is stored for any social provider.
     */
    public boolean hasSocialUid() {
        // A JSONObject's length is its key count, so this is true when at least one provider has a
        // non-empty stored id.
        return storedProfileIds().length() > 0;
    }

    public String getProviderKey(String provider) {
        return "highway.profileId." + provider;
    }

    /**
     * Sends an event of the library itself.
     */
    public void sendEvent(String name, JSONObject extra) {
        dispatch(name, extra, null);
    }

    /**
     * Sends a named event, or caches it while not connected and starts a connect.
     */
    public void dispatch(String name, JSONObject extra, String fromIntegration) {
        // Null means Highway isn't configured yet; the event is dropped rather than cached.
        JSONObject postData = HighwayUtils.createDefaultParams();
        if (postData == null) {
            DralatecUtils.LogError(TAG, "Can't send event " + name + " before Highway is initialized");
            return;
        }

        final HighwayEvent event;
        try {
            postData.put("name", name);
            postData.put("extra", extra);
            // org.json removes the key when the value is null, so library events from sendEvent
            // carry no "integration" key; a null extra likewise leaves no "extra".
            postData.put("integration", fromIntegration);
            // Components change postData on the caller's thread before the event is built and
            // before the connection state is checked.
            for (BaseHighwayComponent component : components) {
                component.onEventReceived(postData);
            }
            event = new HighwayEvent(eventCache.buildEventJson(postData), false);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare event " + name + ". error: " + e.getLocalizedMessage());
            return;
        }

        // While disconnected the event waits in the cache. The connect started here sends it in
        // sendCachedEvents once the session opens.
        synchronized (this) {
            if (!connected) {
                eventCache.cacheEvent(event);
                connect();
                return;
            }
        }

        // A failed send puts the event back in the cache and marks the session disconnected.
        // disconnected does not reconnect, so the resend happens after the next dispatch starts a
        // connect.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!sendHighwayEvent(event)) {
                    eventCache.cacheEvent(event);
                    disconnected();
                }
            }
        });
    }

    /**
     * Posts a component's payload; runs on the connect thread.
     */
    public void sync(JSONObject payload, SyncCallback callback) {
        // Blocks the calling thread on the request, then calls exactly one of the callback's
        // methods before returning.
        JSONObject answer = postToHighway("sync", "payload", payload);
        if (answer != null) {
            callback.onSuccess();
        } else {
            callback.onFailure();
        }
    }

    /**
     * The guard keeps at most one performConnect queued or running; other calls return at once.
     */
    private synchronized void connect() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                performConnect();
            }
        });
    }

    /**
     * Components get onStarted before the request, and onFinished(true or false) on every outcome
     * after the request.
     */
    private void performConnect() {
        for (BaseHighwayComponent component : components) {
            component.onStarted();
        }

        // The request carries the stored profile ids under "profiles"; a null answer covers a
        // non-200 status, an IO error or a body that is not JSON.
        JSONObject answer = postToHighway("connect", "profiles", storedProfileIds());
        if (answer == null) {
            connectFailed();
            return;
        }

        updateUid(answer);
        List<String> keys = new ArrayList<String>();
        JSONArray keysJson = answer.optJSONArray("keys");
        // The loop condition handles a missing "keys" array, which gives components an empty list.
        for (int i = 0; keysJson != null && i < keysJson.length(); i++) {
            keys.add(keysJson.optString(i));
        }
        for (BaseHighwayComponent component : components) {
            component.onKeysLoaded(keys);
        }

        // Each component runs the next one after its sync; a failed sync ends the chain.
        syncComponents(0);
        // Reaching the end of the chain sets connected in connectFinished. A chain that stopped at
        // a failed sync leaves it false, so the failure path runs.
        if (!isConnected()) {
            connectFailed();
        }
    }

    /**
     * The profile id stored for each social provider, by the provider's name.
     */
    private JSONObject storedProfileIds() {
        // Providers with no stored id, or an empty one, are left out. For example, a single stored
        // id gives a one-key object. The same object is sent as "profiles" on connect and measured
        // by hasSocialUid.
        JSONObject profiles = new JSONObject();
        try {
            for (SocialEnums.SocialNetwork provider : SocialEnums.SocialNetwork.values()) {
                String profileId = storage.get(getProviderKey(provider.toString()));
                if (!TextUtils.isEmpty(profileId)) {
                    profiles.put(provider.toString(), profileId);
                }
            }
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't read the stored profile ids.");
        }
        return profiles;
    }

    /**
     * Each component's callback moves on to the next index. With three components this runs 0, 1
     * and 2, then index 3 equals the size and the connect finishes.
     */
    private void syncComponents(final int index) {
        if (index == components.size()) {
            connectFinished();
            return;
        }
        components.get(index).syncIfNeeded(new Runnable() {
            @Override
            public void run() {
                syncComponents(index + 1);
            }
        });
    }

    /**
     * Components learn of success before the flag changes and before the connected event is
     * posted. The meta request and the flush follow on this same worker thread.
     */
    private void connectFinished() {
        for (BaseHighwayComponent component : components) {
            component.onFinished(true);
        }
        synchronized (this) {
            connected = true;
            connecting = false;
        }
        BusProvider.getInstance().post(new HighwayNetworkConnectedEvent());

        JSONObject meta = new JSONObject();
        // Read through KeyValueStorage's static getValue, not the instance storage. A missing or
        // non-JSON value sends an empty object.
        String metaStr = KeyValueStorage.getValue(HighwayConsts.STORE_META_DATA_KEY);
        try {
            if (!TextUtils.isEmpty(metaStr)) {
                meta = new JSONObject(metaStr);
            }
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Stored meta-data is not JSON: " + metaStr);
        }
        // A failed meta post only skips the HighwaySentMetaEvent; the connection stays open and
        // the flush still runs.
        if (postToHighway("meta", "meta", meta) != null) {
            BusProvider.getInstance().post(new HighwaySentMetaEvent());
        }

        sendCachedEvents();
    }

    /**
     * Clearing connecting in disconnected lets the next dispatch start a new connect.
     */
    private void connectFailed() {
        for (BaseHighwayComponent component : components) {
            component.onFinished(false);
        }
        disconnected();
    }

    private void disconnected() {
        synchronized (this) {
            connected = false;
            connecting = false;
        }
        BusProvider.getInstance().post(new HighwayNetworkDisconnectedEvent());
    }

    private synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Stops at the first failed send, which leaves that event and all later ones cached for the
     * next connect. Each event is removed only after the server answered it.
     */
    private void sendCachedEvents() {
        Queue<HighwayEvent> events = eventCache.getCachedEvents(0);
        while (events != null && !events.isEmpty()) {
            HighwayEvent event = events.poll();
            if (!sendHighwayEvent(event)) {
                disconnected();
                return;
            }
            eventCache.removeEvent(event);
        }
    }

    private boolean sendHighwayEvent(HighwayEvent event) {
        // Common params are added on every attempt, including resends of cached events.
        HighwayUtils.addCommonParams(event);
        JSONObject answer = post(event.getPostData(), "events");
        if (answer == null) {
            return false;
        }
        updateUid(answer);
        return true;
    }

    /**
     * Posts the default params with one more value. Returns the answer, or null on any failure.
     */
    private JSONObject postToHighway(String endPoint, String key, Object value) {
        // Puts one more entry into the default params. For example, ("meta", "meta", meta) posts
        // the defaults plus "meta" to the meta endpoint.
        JSONObject params = HighwayUtils.createDefaultParams();
        if (params == null) {
            DralatecUtils.LogError(TAG, "Can't post to " + endPoint + " before Highway is configured");
            return null;
        }
        try {
            params.put(key, value);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare request to " + endPoint);
            return null;
        }
        return post(params, endPoint);
    }

    /**
     * Only status 200 counts; any other status, such as 201 or 500, returns null and logs it. A
     * missing response logs -1. Exceptions, including a 200 body that isn't a JSON object, also
     * return null.
     */
    private JSONObject post(JSONObject params, String endPoint) {
        try {
            HttpResponse response = HighwayHttpClient.post(params, HighwayConfig.getInstance().getFullHighwayUrl(endPoint));
            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                return new JSONObject(HighwayHttpClient.readBody(response));
            }
            DralatecUtils.LogError(TAG, "Request to " + endPoint + " failed with status " +
                    (response != null ? response.getStatusLine().getStatusCode() : -1));
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Request to " + endPoint + " failed: " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Saves a uid the server names when it differs from the current one.
     */
    private void updateUid(JSONObject answer) {
        // A missing "uid" reads as "" and is ignored, and a missing "uidType" reads as
        // DEVICE_ONLY. The type is only saved together with a new uid, so an answer that changes
        // the type alone is ignored.
        String newUid = answer.optString("uid");
        UidType newType = UidType.fromValue(answer.optInt("uidType", UidType.DEVICE_ONLY.getValue()));
        synchronized (this) {
            if (TextUtils.isEmpty(newUid) || newUid.equals(uid)) {
                return;
            }
            uid = newUid;
            uidType = newType;
            storage.put(UID_KEY, uid);
            storage.put(UID_TYPE_KEY, String.valueOf(uidType.getValue()));
        }
        // Posted outside the lock, and only when the uid actually changed.
        BusProvider.getInstance().post(new HighwayUidChangedEvent());
    }
}
