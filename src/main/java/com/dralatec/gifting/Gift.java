/*
 * A gift between profiles: sender UID, the recipient's provider number and profile ID, and a
 * required payload. One constructor builds an unsent gift with no ID; the other reads one from
 * JSON through the key constants, which toJSONObject writes back, so a gift round-trips through
 * JSON.
 */
package com.dralatec.gifting;

import com.dralatec.DralatecUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Gift {
    public String ID = null; // Field will be populated when gift is sent successfully
    public String FromUID;
    public int ToProvider;
    public String ToProfileId;
    public GiftPayload Payload = null;

    public static final String GIFT_ID = "giftId";
    public static final String FROM_UID = "fromUid";
    public static final String TO_PROVIDER = "toProvider";
    public static final String TO_PROFILE_ID = "toProfileId";
    public static final String PAYLOAD = "payload";

    // Constructing a "new" gift, which has not yet been sent, does not require an ID from server
    public Gift(String fromUID, int toProvider, String toProfileId, GiftPayload payload) {
        this.FromUID = fromUID;
        this.ToProvider = toProvider;
        this.ToProfileId = toProfileId;
        this.Payload = payload;

        // The check runs after the fields are set, but the throw means the caller never receives
        // the object.
        if (this.Payload == null) {
            throw new IllegalStateException("Unable to have a gift without payload");
        }
    }

    public Gift(JSONObject giftJson) {
        try {
            // optString yields an empty string, not null, when the key is absent, so an ID check
            // must test for emptiness.
            ID = giftJson.optString(GIFT_ID); // Gift might not have an ID yet
            FromUID = giftJson.getString(FROM_UID);
            ToProvider = giftJson.getInt(TO_PROVIDER);
            ToProfileId = giftJson.getString(TO_PROFILE_ID);
            Payload = new GiftPayload(giftJson.getJSONObject(PAYLOAD));
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC Gift", "Unable to generate gift from JSON: " +
                    e.getLocalizedMessage());
            // Any missing or mistyped required field, including the nested payload, surfaces as
            // IllegalStateException wrapping the JSONException.
            throw new IllegalStateException(e);
        }
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();

        try {
            // org.json's put with a null value removes the key, so an unsent gift is written
            // without "giftId".
            json.put(GIFT_ID, ID);
            json.put(FROM_UID, FromUID);
            json.put(TO_PROVIDER, ToProvider);
            json.put(TO_PROFILE_ID, ToProfileId);
            json.put(PAYLOAD, Payload.toJSONObject());

        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC Gift", "Unable to generate JSON from gift: " +
                    e.getLocalizedMessage());

            // Callers receive null on failure and must check for it.
            return null;
        }

        return json;
    }


}
