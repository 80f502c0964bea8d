package com.dralatec.store;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.store.data.StorageManager;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.data.VirtualGoodsStorage;
import com.dralatec.store.data.VirtualItemStorage;
import com.dralatec.store.domain.VirtualItem;
import com.dralatec.store.domain.virtualCurrencies.VirtualCurrency;
import com.dralatec.store.domain.virtualGoods.EquippableVG;
import com.dralatec.store.domain.virtualGoods.VirtualGood;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;
import com.dralatec.store.events.GoodBalanceChangedEvent;
import com.dralatec.store.exceptions.VirtualItemNotFoundException;

import java.util.HashMap;

/**
 * Stand-in for the store library's inventory: balances of the items StoreInfo knows. The balances
 * state is keyed by item id: {"coins":{"balance":50},"sword":{"balance":1,"equipped":true,
 * "currentUpgrade":"sword_up1"}}; "equipped" is there for equippable goods, "currentUpgrade" for
 * goods that have a current upgrade.
 */
public class StoreInventory {

    private static final String TAG = "DRALATEC StoreInventory";

    public static int getVirtualItemBalance(String itemId) throws VirtualItemNotFoundException {
        return storageFor(StoreInfo.getVirtualItem(itemId)).getBalance(itemId);
    }

    public static void giveVirtualItem(String itemId, int amount) throws VirtualItemNotFoundException {
        changeBalance(itemId, amount);
    }

    public static void takeVirtualItem(String itemId, int amount) throws VirtualItemNotFoundException {
        changeBalance(itemId, -amount);
    }

    public static HashMap<String, HashMap<String, Object>> allItemsBalances() {
        HashMap<String, HashMap<String, Object>> balances = new HashMap<String, HashMap<String, Object>>();
        for (VirtualCurrency currency : StoreInfo.getCurrencies()) {
            HashMap<String, Object> values = new HashMap<String, Object>();
            values.put("balance", StorageManager.getVirtualCurrencyStorage().getBalance(currency.getItemId()));
            balances.put(currency.getItemId(), values);
        }
        VirtualGoodsStorage goodsStorage = StorageManager.getVirtualGoodsStorage();
        for (VirtualGood good : StoreInfo.getGoods()) {
            String itemId = good.getItemId();
            HashMap<String, Object> values = new HashMap<String, Object>();
            values.put("balance", goodsStorage.getBalance(itemId));
            if (good instanceof EquippableVG) {
                values.put("equipped", goodsStorage.isEquipped(itemId));
            }
            String upgrade = goodsStorage.getCurrentUpgrade(itemId);
            if (upgrade != null) {
                values.put("currentUpgrade", upgrade);
            }
            balances.put(itemId, values);
        }
        return balances;
    }

    /**
     * Replaces the state of every known item by its entry in balances (an item without an entry
     * gets balance 0, unequipped, no upgrade). Entries of unknown items are ignored. Returns false
     * when an entry holds a value of the wrong type.
     */
    public static boolean resetAllItemsBalances(HashMap<String, HashMap<String, Object>> balances) {
        try {
            for (VirtualCurrency currency : StoreInfo.getCurrencies()) {
                HashMap<String, Object> values = valuesOf(balances, currency.getItemId());
                StorageManager.getVirtualCurrencyStorage().setBalance(currency.getItemId(), balanceOf(values));
            }
            VirtualGoodsStorage goodsStorage = StorageManager.getVirtualGoodsStorage();
            for (VirtualGood good : StoreInfo.getGoods()) {
                String itemId = good.getItemId();
                HashMap<String, Object> values = valuesOf(balances, itemId);
                goodsStorage.setBalance(itemId, balanceOf(values));
                goodsStorage.setEquipped(itemId, Boolean.TRUE.equals(values.get("equipped")));
                goodsStorage.setCurrentUpgrade(itemId, (String) values.get("currentUpgrade"));
            }
            return true;
        } catch (RuntimeException e) {
            DralatecUtils.LogError(TAG, "Couldn't reset balances: " + e.getLocalizedMessage());
            return false;
        }
    }

    private static void changeBalance(String itemId, int amount) throws VirtualItemNotFoundException {
        VirtualItem item = StoreInfo.getVirtualItem(itemId);
        VirtualItemStorage storage = storageFor(item);
        int balance = storage.getBalance(itemId) + amount;
        storage.setBalance(itemId, balance);
        if (item instanceof VirtualCurrency) {
            BusProvider.getInstance().post(new CurrencyBalanceChangedEvent(itemId, balance, amount));
        } else {
            BusProvider.getInstance().post(new GoodBalanceChangedEvent(itemId, balance, amount));
        }
    }

    private static VirtualItemStorage storageFor(VirtualItem item) {
        if (item instanceof VirtualCurrency) {
            return StorageManager.getVirtualCurrencyStorage();
        }
        return StorageManager.getVirtualGoodsStorage();
    }

    private static HashMap<String, Object> valuesOf(HashMap<String, HashMap<String, Object>> balances, String itemId) {
        HashMap<String, Object> values = balances.get(itemId);
        return values != null ? values : new HashMap<String, Object>();
    }

    private static int balanceOf(HashMap<String, Object> values) {
        Object balance = values.get("balance");
        return balance == null ? 0 : ((Number) balance).intValue();
    }
}
