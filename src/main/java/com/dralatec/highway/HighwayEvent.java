/*
 * Wraps event JSON shaped as uuid plus a postData object with name, clientTime and optionally uid,
 * checked once on construction and then read through opt* accessors. Equality and hashCode use the
 * uuid only, while compareTo orders by postData clientTime, so two different events with equal
 * times compare as 0 yet are not equal. setProcessed changes the wrapped object in place, so the
 * marker appears in getJson and in whatever CacheStorage writes next.
 */
package com.dralatec.highway;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper object to handle event storage and processing.
 */
public class HighwayEvent implements Comparable {
    private JSONObject json;
    /**
     * Records whether the event was rebuilt from storage; CacheStorage passes true for every event
     * it reads back.
     */
    private boolean fromCache;

    public HighwayEvent(JSONObject json, boolean fromCache) throws JSONException {
        validate(json);

        this.json = json;
        this.fromCache = fromCache;
    }

    public JSONObject getJson() {
        return this.json;
    }

    public JSONObject getPostData() {
        return this.json.optJSONObject("postData");
    }

    /**
     * optString yields "" when uid is absent, which is what makes hasUid return false.
     */
    public String getUid() {
        return this.getPostData().optString("uid");
    }

    public boolean hasUid() {
        return !this.getUid().isEmpty();
    }

    public boolean isFromCache() {
        return this.fromCache;
    }

    public String getName() {
        return this.getPostData().optString("name");
    }

    public long getClientTime() {
        return this.getPostData().optLong("clientTime");
    }

    public String getUuid() {
        return this.json.optString("uuid");
    }

    /**
     * Passing false removes the key instead of storing false; isProcessed reads a missing key as
     * false through optBoolean.
     */
    public void setProcessed(boolean processed) {
        if(processed) {
            try {
                this.json.put("processed", true);
            } catch (JSONException ignored) {
            }
        } else {
            this.json.remove("processed");
        }

    }

    public boolean isProcessed() {
        return this.json.optBoolean("processed");
    }

    @Override
    public String toString() {
        return this.json.toString();
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        } else if(o != null && this.getClass() == o.getClass()) {
            HighwayEvent that = (HighwayEvent)o;
            return this.getUuid().equals(that.getUuid());
        } else {
            return false;
        }
    }

    // Consistent with equals, which compares by uuid.
    @Override
    public int hashCode() {
        String uuid = this.json != null ? this.getUuid() : null;
        return uuid != null ? uuid.hashCode() : 0;
    }

    /**
     * Returns -1, 0 or 1 by clientTime, e.g. 100 against 200 gives -1.
     */
    public int compareByTime(HighwayEvent another) {
        long clientTime = this.getClientTime();
        long anotherClientTime = another.getClientTime();
        return clientTime < anotherClientTime?-1:(clientTime == anotherClientTime?0:1);
    }

    /**
     * getJSONObject, getString and getLong throw JSONException when a key is missing or has the
     * wrong type, so absent fields fail there; a present clientTime of 0 is rejected separately,
     * and a null object raises NullPointerException.
     */
    private static void validate(JSONObject eventJSON) throws JSONException {
        if(eventJSON == null) {
            throw new NullPointerException("eventJSON can't be null!");
        } else if(eventJSON.getJSONObject("postData") == null) {
            throw new JSONException("postData should be a JSONObject!");
        } else if(eventJSON.getJSONObject("postData").getString("name") == null) {
            throw new JSONException("name should be a String!");
        } else if(eventJSON.getJSONObject("postData").getLong("clientTime") == 0L) {
            throw new JSONException("clientTime should be present!");
        } else if(eventJSON.getString("uuid") == null) {
            throw new JSONException("uuid should be a String!");
        }
    }

    @Override
    public int compareTo(Object other) {
        // The cast throws ClassCastException for any argument that is not a HighwayEvent.
        return compareByTime((HighwayEvent) other);
    }
}
