/*
 * Persists highway events as JSON strings in a KeyValueStorage, each under keyPrefix plus the
 * event's uuid, so the query keyPrefix + "*" finds every entry of one cache. The constructor
 * optionally migrates matching entries out of the default storage, recomputes the empty flag, then
 * rewrites each cached event with its processed marker cleared. cacheEvent writes while unpaused
 * and under capacity; peekEvent and getCachedEvents read back; removeEvent and removeMatching
 * delete. The empty flag is a hint: set false on write, true when a read finds nothing, and
 * recounted after removeMatching.
 */
package com.dralatec.highway;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class manages the event caching abilities of the Grow Highway API.
 */
public class CacheStorage {
    /**
     * While true, cacheEvent drops events without storing them.
     */
    private boolean paused;
    private KeyValueStorage storage;
    private String storageName;
    private String keyPrefix;
    private int capacity;
    /**
     * Cached hint rather than a live count; removeEvent leaves it unchanged.
     */
    private boolean empty;


    public CacheStorage(String name, String keyPrefix) {
        this(name, keyPrefix, KeyValueStorage.getDefaultStorage(), false, 10000);
    }

    public CacheStorage(String name, String keyPrefix, KeyValueStorage storage, boolean checkLegacy) {
        this(name, keyPrefix, storage, checkLegacy, 10000);
    }

    public CacheStorage(String name, String keyPrefix, KeyValueStorage storage, boolean checkLegacy, int capacity) {
        this.paused = false;
        this.empty = true;
        this.keyPrefix = keyPrefix;
        this.capacity = capacity;
        this.storageName = name;
        this.storage = storage;
        // Migration runs before the empty recount and the flush, so migrated entries are counted
        // and rewritten too.
        if(checkLegacy) {
            this.migrateLegacyEntries();
        }
        this.updateEmptyState();
        this.flushCachedEvents();
    }

    /**
     * The random uuid becomes the storage key suffix, so each built event gets its own cache key;
     * this shape is what HighwayEvent validates.
     */
    public JSONObject buildEventJson(JSONObject postData) throws JSONException {
        JSONObject eventJson = new JSONObject();
        eventJson.put("uuid", UUID.randomUUID().toString());
        eventJson.put("postData", postData);
        return eventJson;
    }

    /**
     * Returns null both when nothing matches, which also marks the cache empty, and when the entry
     * fails to parse or validate, which leaves that entry stored.
     */
    public HighwayEvent peekEvent() {
        String rawStorageValue = this.storage.oneForNonEncryptedQuery(this.prefixedKey("*"));
        if(TextUtils.isEmpty(rawStorageValue)) {
            this.setEmpty(true);
            return null;
        } else {
            try {
                JSONObject eventJson = new JSONObject(rawStorageValue);
                return new HighwayEvent(eventJson, true);
            } catch (Exception ex) {
                DralatecUtils.LogError(this.logTag(), "Couldn't create cached event. string value: " + rawStorageValue);
                return null;
            }
        }
    }

    /**
     * Returns null, not an empty queue, when nothing matches; unparseable entries are logged,
     * skipped and left in storage. poll on the returned PriorityQueue yields events by ascending
     * clientTime through HighwayEvent.compareTo, but iterating it does not follow that order.
     */
    public Queue<HighwayEvent> getCachedEvents(int limit) {
        HashMap storageEntries = this.storage.getForNonEncryptedQuery(this.prefixedKey("*"), limit);
        if(storageEntries.size() == 0) {
            this.setEmpty(true);
            return null;
        } else {
            PriorityQueue<HighwayEvent> highwayEventQueue = new PriorityQueue<>();

            for (String rawStorageValue : (Collection<String>) storageEntries.values()) {
                try {
                    JSONObject eventJson = new JSONObject(rawStorageValue);
                    HighwayEvent event = new HighwayEvent(eventJson, true);
                    highwayEventQueue.add(event);
                } catch (Exception ex) {
                    DralatecUtils.LogError(this.logTag(), "Couldn't create cached event. string value: " + rawStorageValue);
                }
            }
            return highwayEventQueue;
        }
    }

    public void cacheEvent(HighwayEvent event) {
        if(!this.isPaused()) {
            // The check uses >, so with capacity 10000 a write still goes through at exactly 10000
            // entries and stored entries top out at 10001.
            if(this.storage.countForNonEncryptedQuery(this.prefixedKey("*")) > this.capacity) {
                return;
            }
            String eventJson = event.getJson().toString();
            DralatecUtils.LogDebug(this.logTag(), "Caching event: " + eventJson);
            String storageKey = this.storageKeyFor(event);
            if(TextUtils.isEmpty(storageKey)) {
                DralatecUtils.LogError(this.logTag(), "This is bad! Can't get storage key for event");
                return;
            }
            // Writing under the uuid key replaces any entry with the same uuid, so re-caching an
            // event overwrites it rather than duplicating it.
            this.storage.putForNonEncryptedKey(storageKey, eventJson);
            this.setEmpty(false);
        }
    }

    public void removeEvent(HighwayEvent event) {
        this.storage.removeForNonEncryptedKey(this.storageKeyFor(event));
    }

    public synchronized boolean isEmpty() {
        return this.empty;
    }

    private synchronized void setEmpty(boolean isIt) {
        this.empty = isIt;
    }


    public void clear() {
        this.removeMatching(null);
    }

    /**
     * Deletes each entry for which predicate returns true on its postData; a null predicate
     * deletes every entry, which is how clear works. An entry that fails to parse keeps removeIt
     * true and is deleted as well.
     */
    public void removeMatching(Predicate<JSONObject> predicate) {
        HashMap storageEntries = this.storage.getForNonEncryptedQuery(this.prefixedKey("*"), 0);

        for (String key : (Set<String>) storageEntries.keySet()) {
            boolean removeIt = true;
            if(predicate != null) {
                String rawStorageValue = (String)storageEntries.get(key);

                try {
                    JSONObject eventJson = new JSONObject(rawStorageValue);
                    JSONObject postData = eventJson.optJSONObject("postData");
                    removeIt = predicate.apply(postData);
                } catch (JSONException ex) {
                    DralatecUtils.LogDebug(this.logTag(), "Unable to parse event from cache: " + rawStorageValue + " reason: " + ex.getLocalizedMessage());
                }
            }

            if(removeIt) {
                this.storage.removeForNonEncryptedKey(key);
            }
        }

        // Recounts because a predicate may have left some entries in place.
        this.updateEmptyState();
    }

    public void resume() {
        this.paused = false;
    }

    public void pause() {
        this.paused = true;
    }

    public synchronized boolean isPaused() {
        return this.paused;
    }

    /**
     * Moves each entry matching this cache's prefix from the default storage into this instance's
     * storage, deleting the default copy after writing.
     */
    private void migrateLegacyEntries() {
        Map allKeys = KeyValueStorage.getNonEncryptedQueryValues(this.prefixedKey("*"));

        for (String key : (Set<String>) allKeys.keySet()) {
            this.storage.putForNonEncryptedKey(key, (String)allKeys.get(key));
            KeyValueStorage.deleteNonEncryptedKeyValue(key);
        }

    }

    private void updateEmptyState() {
        this.setEmpty(this.storage.countForNonEncryptedQuery(this.prefixedKey("*")) <= 0);
    }

    /**
     * Rewrites each cached event without its "processed" marker, so events marked processed before
     * construction count as unprocessed afterwards; each rewrite replaces its entry in place under
     * the same uuid key.
     */
    private void flushCachedEvents() {
        Queue<HighwayEvent> events = this.getCachedEvents(0);
        if(events != null) {
            for (HighwayEvent event : events) {
                event.setProcessed(false);
                this.cacheEvent(event);
            }
        }

    }

    private String storageKeyFor(HighwayEvent event) {
        return this.prefixedKey(event.getUuid());
    }

    private String prefixedKey(String keySuffix) {
        return this.keyPrefix + keySuffix;
    }

    private String logTag() {
        return "DRALATEC CacheStorage (" + this.storageName + ")";
    }
}
