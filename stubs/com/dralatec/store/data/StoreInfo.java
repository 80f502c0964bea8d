package com.dralatec.store.data;

import android.text.TextUtils;

import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.store.domain.VirtualItem;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.exceptions.VirtualItemNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the store library's economy model, read from the default KeyValueStorage at
 * "meta.storeinfo". Economy JSON (both arrays required; "name" is not read):
 * {"currencies":[{"itemId":"coins","name":"Coins"}],
 *  "goods":[{"itemId":"sword","name":"Sword","equippable":true,"upgrades":["sword_up1"]}]}
 */
public class StoreInfo {

    private static final String TAG = "DRALATEC StoreInfo";
    private static final String DB_KEY = "meta.storeinfo";

    private static List<VirtualCurrency> sCurrencies = new ArrayList<VirtualCurrency>();
    private static List<VirtualGood> sGoods = new ArrayList<VirtualGood>();
    private static Set<String> sUpgradable = new HashSet<String>();

    /**
     * Loads the stored economy. Returns false, keeping the economy loaded before, when none is
     * stored or it does not parse.
     */
    public static synchronized boolean loadFromDB() {
        String economyStr = KeyValueStorage.getValue(DB_KEY);
        if (TextUtils.isEmpty(economyStr)) {
            return false;
        }
        try {
            JSONObject economy = new JSONObject(economyStr);
            List<VirtualCurrency> currencies = new ArrayList<VirtualCurrency>();
            JSONArray currenciesJson = economy.getJSONArray("currencies");
            for (int i = 0; i < currenciesJson.length(); i++) {
                currencies.add(new VirtualCurrency(currenciesJson.getJSONObject(i).getString("itemId")));
            }

            List<VirtualGood> goods = new ArrayList<VirtualGood>();
            Set<String> upgradable = new HashSet<String>();
            JSONArray goodsJson = economy.getJSONArray("goods");
            for (int i = 0; i < goodsJson.length(); i++) {
                JSONObject goodJson = goodsJson.getJSONObject(i);
                String itemId = goodJson.getString("itemId");
                goods.add(goodJson.optBoolean("equippable") ? new EquippableVG(itemId) : new VirtualGood(itemId));
                JSONArray upgrades = goodJson.optJSONArray("upgrades");
                if (upgrades != null && upgrades.length() > 0) {
                    upgradable.add(itemId);
                }
            }

            sCurrencies = currencies;
            sGoods = goods;
            sUpgradable = upgradable;
            return true;
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't parse the stored economy: " + e.getLocalizedMessage());
            return false;
        }
    }

    public static synchronized List<VirtualCurrency> getCurrencies() {
        return sCurrencies;
    }

    public static synchronized List<VirtualGood> getGoods() {
        return sGoods;
    }

    public static synchronized boolean hasUpgrades(String goodItemId) {
        return sUpgradable.contains(goodItemId);
    }

    public static synchronized VirtualItem getVirtualItem(String itemId) throws VirtualItemNotFoundException {
        for (VirtualCurrency currency : sCurrencies) {
            if (currency.getItemId().equals(itemId)) {
                return currency;
            }
        }
        for (VirtualGood good : sGoods) {
            if (good.getItemId().equals(itemId)) {
                return good;
            }
        }
        throw new VirtualItemNotFoundException(itemId);
    }
}
