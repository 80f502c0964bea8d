/*
 * Holds pay insights and converts them to and from JSON shaped {"pay": {"payRankByGenre": {...},
 * "top": {...}}}, where the inner keys are enum ordinals written as strings. toJSONObject writes
 * the same shape that the JSONObject constructor reads, so its output can be stored and parsed
 * back. JSON problems during parsing are logged, and the affected section or key is left out, so
 * partial input still yields usable, possibly empty, maps.
 */
package com.dralatec.insights;

import com.dralatec.DralatecUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data object representing retrieved user (or player) insights
 */
public class UserInsights {

    /**
     * Always non-null, since both constructors assign it; only its maps may be empty.
     */
    public final PayInsights PayInsights;

    public UserInsights() {
        PayInsights = new PayInsights();
    }

    /**
     * A missing or non-object "pay" leaves jsonPay null, and PayInsights(null) then gives empty
     * maps.
     */
    public UserInsights(JSONObject jsonInsights) {
        JSONObject jsonPay = null;
        try {
            jsonPay = jsonInsights.getJSONObject("pay");
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "An error occurred while trying to fetch user pay insights when generating. error: " + e.getLocalizedMessage());
        }
        PayInsights = new PayInsights(jsonPay);
    }

    public JSONObject toJSONObject() {
        JSONObject userInsights = new JSONObject();

        try {
            userInsights.put("pay", PayInsights.toJSONObject());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "An error occurred when trying to convert user insights to JSON. error: " + e.getLocalizedMessage());
        }

        return userInsights;
    }

    /**
     * Non-static, so each instance belongs to an enclosing UserInsights, which is how both
     * constructors create it.
     */
    public class PayInsights {

        /**
         * Genres absent from the JSON have no entry, so get returns null for them.
         */
        public HashMap<Genre, Integer> PayRankByGenre;

        public HashMap<DayQuarter, Double> TimeOfPurchase;

        public PayInsights() {
            PayRankByGenre = new HashMap<Genre, Integer>();
            TimeOfPurchase = new HashMap<DayQuarter, Double>();
        }

        /**
         * this() runs first, so both maps exist even when the argument is null or parsing stops
         * early.
         */
        public PayInsights(JSONObject jsonPayInsights) {
            this();
            if (jsonPayInsights == null) {
                return;
            }

            JSONObject jsonPayRankByGenre = null;
            try {
                // Each section has its own try, so a missing "payRankByGenre" still lets "top" be
                // parsed.
                jsonPayRankByGenre = jsonPayInsights.getJSONObject("payRankByGenre");

                Iterator<String> keysIter = jsonPayRankByGenre.keys();
                while (keysIter.hasNext()) {
                    // Example: key "10" with value 3 stores Puzzle -> 3; "18", "-1" and "Puzzle"
                    // are not indexes into the 18 genres and are skipped.
                    String key = keysIter.next();
                    try {
                        // Each key is handled on its own. A JSON error or a key that is no Genre
                        // ordinal is logged and that key is skipped.
                        PayRankByGenre.put(Genre.values()[Integer.parseInt(key)], jsonPayRankByGenre.getInt(key));
                    } catch (JSONException | NumberFormatException | IndexOutOfBoundsException e) {
                        DralatecUtils.LogError(TAG, "An error occurred when trying to generate PayRankByGenre for key: " + key);
                    }
                }
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "An error occurred when trying to generate PayInsights. couldn't get payRankByGenre.");
            }

            JSONObject jsonTimeOfPurchase = null;
            try {
                jsonTimeOfPurchase = jsonPayInsights.getJSONObject("top");

                Iterator<String> keysIter = jsonTimeOfPurchase.keys();
                while (keysIter.hasNext()) {
                    String key = keysIter.next();
                    try {
                        // Key "2" with value 0.4 stores _12pm_6pm -> 0.4; keys outside 0 to 3 are
                        // logged and dropped.
                        TimeOfPurchase.put(DayQuarter.values()[Integer.parseInt(key)], jsonTimeOfPurchase.getDouble(key));
                    } catch (JSONException | NumberFormatException | IndexOutOfBoundsException e) {
                        DralatecUtils.LogError(TAG, "An error occurred when trying to generate TimeOfPurchase for key: " + key);
                    }
                }
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "An error occurred when trying to generate PayInsights. couldn't get timeOfPurchase.");
            }
        }

        public JSONObject toJSONObject() {
            JSONObject payInsights = new JSONObject();
            JSONObject payRankByGenre = new JSONObject();
            JSONObject timeOfPurchase = new JSONObject();

            for (Genre key : PayRankByGenre.keySet()) {
                try {
                    // Racing becomes key "11", so reordering Genre remaps stored ranks while
                    // renaming a constant does not.
                    payRankByGenre.put("" + key.ordinal(), PayRankByGenre.get(key));
                } catch (JSONException e) {
                    DralatecUtils.LogError(TAG, "An error occurred when trying to prepare one of the PayRankByGenre vals. error: " + e.getLocalizedMessage());
                }
            }

            for (DayQuarter key : TimeOfPurchase.keySet()) {
                try {
                    // A NaN or infinite double makes put throw, so that entry is logged and left
                    // out of the output.
                    timeOfPurchase.put("" + key.ordinal(), TimeOfPurchase.get(key));
                } catch (JSONException e) {
                    DralatecUtils.LogError(TAG, "An error occurred when trying to prepare one of the TimeOfPurchase vals. error: " + e.getLocalizedMessage());
                }
            }

            // Both sections are written even when empty, so a later parse finds them and logs
            // nothing.
            try {
                payInsights.put("payRankByGenre", payRankByGenre);
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "An error occurred when trying to add payRankByGenre. error: " + e.getLocalizedMessage());
            }
            try {
                payInsights.put("top", timeOfPurchase);
            } catch (JSONException e) {
                DralatecUtils.LogError(TAG, "An error occurred when trying to add timeOfPurchase. error: " + e.getLocalizedMessage());
            }

            return payInsights;
        }
    }

    private static final String TAG = "DRALATEC UserInsights";
}
