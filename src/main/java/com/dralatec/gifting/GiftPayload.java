/*
 * Gift contents: which item, how many, and a forced flag. Only the item ID and amount are read
 * from or written to JSON, so a payload built from JSON always has forced set to false.
 */
package com.dralatec.gifting;

import com.dralatec.DralatecUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftPayload {
    public String associatedItemId;
    public int itemsAmount;
    public boolean forced;

    public GiftPayload(String associatedItemId, int itemsAmount, boolean forced) {
        this.associatedItemId = associatedItemId;
        this.itemsAmount = itemsAmount;
        this.forced = forced;
    }

    public GiftPayload(JSONObject payloadData) {
        try {
            associatedItemId = payloadData.getString("associatedItemId");
            itemsAmount = payloadData.getInt("itemsAmount");
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC GiftPayload", "Unable to generate gift payload from JSON: " +
                    e.getLocalizedMessage());
            // A missing or mistyped key becomes IllegalStateException, which the Gift JSON
            // constructor does not catch, so it reaches that constructor's caller.
            throw new IllegalStateException(e);
        }
    }

    public JSONObject toJSONObject() {
        JSONObject json = new JSONObject();

        try {
            json.put("associatedItemId", associatedItemId);
            json.put("itemsAmount", itemsAmount);
        } catch (JSONException e) {
            DralatecUtils.LogError("DRALATEC GiftPayload", "Unable to generate JSON from gift payload: " +
                    e.getLocalizedMessage());

            // Returns null on failure; Gift.toJSONObject would then store that null under
            // "payload", which drops the key.
            return null;
        }

        return json;
    }
}
