/*
 * Syncs item balances under the "balances" key, converting between StoreInventory's nested maps
 * and JSON through HighwayUtils. Its metadata step replaces the stored economy with the server's
 * model. Metadata readiness follows market refresh events while marketSyncEnabled is true.
 * onSyncStarting turns that flag off and starts a refresh, after which the three refresh handlers
 * return without touching metaDataReady. Only DralatecStoreInitializedEvent marks the component
 * ready, and balance, equip and upgrade events are forwarded as sync events.
 */
package com.dralatec.sync.component;

import android.text.TextUtils;

import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.highway.HighwayUtils;
import com.dralatec.store.DralatecStore;
import com.dralatec.store.StoreInventory;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.events.CurrencyBalanceChangedEvent;
import com.dralatec.store.events.GoodBalanceChangedEvent;
import com.dralatec.store.events.GoodEquippedEvent;
import com.dralatec.store.events.GoodUnEquippedEvent;
import com.dralatec.store.events.GoodUpgradeEvent;
import com.dralatec.store.events.MarketItemsRefreshFailedEvent;
import com.dralatec.store.events.MarketItemsRefreshFinishedEvent;
import com.dralatec.store.events.MarketItemsRefreshStartedEvent;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.squareup.otto.Subscribe;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreSyncComponent extends BaseSyncComponent {

    private static final String TAG = "DRALATEC StoreSyncComponent";

    private static final String SYNC_C_BALANCE_CHANGED = "sync_c_balance_changed";
    private static final String SYNC_G_BALANCE_CHANGED = "sync_g_balance_changed";
    private static final String SYNC_G_EQUIPPED = "sync_g_equipped";
    private static final String SYNC_G_UNEQUIPPED = "sync_g_unequipped";
    private static final String SYNC_G_UPGRADE = "sync_g_upgrade";

    /**
     * Starts true, so refresh events before the first sync toggle metaDataReady. onSyncStarting
     * sets it false and nothing in this class sets it back.
     */
    private boolean marketSyncEnabled = true;

    @Override
    public String getComponentName() {
        return "store";
    }

    @Override
    protected String getStateKey() {
        return "balances";
    }

    @Override
    protected boolean applyMetaData(JSONObject metaData, long lastUpdate) {
        try {
            // Read before the overwrite so a failed load can be reverted.
            String prePatch = KeyValueStorage.getValue("meta.storeinfo");
            KeyValueStorage.setValue("meta.storeinfo", metaData.toString());

            boolean ok = StoreInfo.loadFromDB();
            if (!ok) {
                DralatecUtils.LogError(TAG, "well that's weird, can't initialize from DB " +
                        "after metadata-economy sync. reverting !");

                KeyValueStorage.setValue("meta.storeinfo", prePatch);
                ok = StoreInfo.loadFromDB();
                if (!ok) {
                    DralatecUtils.LogError(TAG, "couldn't revert metadata-economy. ERROR!");
                } else {
                    DralatecUtils.LogDebug(TAG, "reverting metadata-economy succeeded! (not " +
                            "updating lastUpdate)");
                }
                // Returns false even when the revert succeeds, because the new metadata was not
                // applied.
                return false;
            }

            DralatecUtils.LogDebug(TAG, "metadata-economy synced! updating lastUpdate");
            // Stored as a decimal string, e.g. 1500 becomes "1500", which putLastUpdate parses
            // back with Long.parseLong.
            KeyValueStorage.setValue(getLastUpdateKey(), String.valueOf(lastUpdate));

            return true;
        } catch (Exception e) {
            DralatecUtils.LogError(TAG, "Unable to update meta data for: " + getComponentName()
                    + " reason: " + e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public void onSyncStarting() {
        // The flag is cleared before the refresh call, so the refresh's own started, finished and
        // failed events leave metaDataReady unchanged.
        marketSyncEnabled = false;
        // First lets see what's new in the market
        DralatecStore.getInstance().refreshMarketItemsDetails();
    }

    @Override
    protected boolean resetState(JSONObject state) {
        // The incoming JSON is converted to a nested map, the inverse of loadLocalState's
        // conversion.
        return StoreInventory.resetAllItemsBalances(HighwayUtils.toNestedMap(state));
    }

    @Override
    protected JSONObject loadLocalState() {
        return HighwayUtils.toNestedJson(StoreInventory.allItemsBalances());
    }

    //
    // Store Event Handlers
    //

    @Subscribe @SuppressWarnings("unused")
    public void onDralatecStoreInitialized(DralatecStoreInitializedEvent event) {
        DralatecUtils.LogDebug(TAG, "Store Ready");

        // Marks only state readiness; metaDataReady is left to the market refresh handlers.
        markReady();
    }

    @Subscribe @SuppressWarnings("unused")
    public void onMarketItemsRefreshStarted(MarketItemsRefreshStartedEvent event) {
        if (!marketSyncEnabled) { return; }

        DralatecUtils.LogDebug(TAG, "Market Items refresh started, making meta-data sync wait");
        // Holds metadata sync until a finished or failed event sets the flag back.
        setMetaDataReady(false);
    }

    @Subscribe @SuppressWarnings("unused")
    public void onMarketItemsRefreshFinished(MarketItemsRefreshFinishedEvent event) {
        if (!marketSyncEnabled) { return; }

        DralatecUtils.LogDebug(TAG, "Market Items refresh finished, ok to sync meta-data");
        setMetaDataReady(true);
    }

    @Subscribe @SuppressWarnings("unused")
    public void onMarketItemsRefreshFailed(MarketItemsRefreshFailedEvent event) {
        if (!marketSyncEnabled) { return; }

        DralatecUtils.LogDebug(TAG, "Market Items refresh failed, ok to sync meta-data");
        // A failed refresh is treated like a finished one, so metadata sync is not blocked.
        setMetaDataReady(true);
    }

    @Subscribe @SuppressWarnings("unused")
    public void onCurrencyBalanceChangedEvent(CurrencyBalanceChangedEvent event) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            // Payload is itemId, the new balance and the amount added, all taken from the event.
            // The good-balance handler uses the same shape.
            eventExtraInfo.put("itemId", event.getCurrencyItemId());
            eventExtraInfo.put("balance", event.getBalance());
            eventExtraInfo.put("amountAdded", event.getAmountAdded());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_c_balance_changed");
        }

        sendEvent(SYNC_C_BALANCE_CHANGED, eventExtraInfo);
    }

    @Subscribe @SuppressWarnings("unused")
    public void onGoodBalanceChangedEvent(GoodBalanceChangedEvent event) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            eventExtraInfo.put("itemId", event.getGoodItemId());
            eventExtraInfo.put("balance", event.getBalance());
            eventExtraInfo.put("amountAdded", event.getAmountAdded());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_g_balance_changed");
        }

        sendEvent(SYNC_G_BALANCE_CHANGED, eventExtraInfo);
    }

    @Subscribe @SuppressWarnings("unused")
    public void onGoodEquippedEvent(GoodEquippedEvent event) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            eventExtraInfo.put("itemId", event.getGoodItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_g_equipped");
        }

        sendEvent(SYNC_G_EQUIPPED, eventExtraInfo);
    }

    @Subscribe @SuppressWarnings("unused")
    public void onGoodUnEquippedEvent(GoodUnEquippedEvent event) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            eventExtraInfo.put("itemId", event.getGoodItemId());
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_g_unequipped");
        }

        sendEvent(SYNC_G_UNEQUIPPED, eventExtraInfo);
    }

    @Subscribe @SuppressWarnings("unused")
    public void onGoodUpgradeEvent(GoodUpgradeEvent event) {
        JSONObject eventExtraInfo = new JSONObject();
        try {
            eventExtraInfo.put("itemId", event.getGoodItemId());

            String currentUpgrade = event.getCurrentUpgrade();
            // A null or empty upgrade id is sent as "none".
            eventExtraInfo.put("currentUpgradeItemId", TextUtils.isEmpty(currentUpgrade) ? "none" : currentUpgrade);
        } catch (JSONException e) {
            DralatecUtils.LogError(TAG, "Couldn't prepare extra info for event: sync_g_upgrade");
        }

        sendEvent(SYNC_G_UPGRADE, eventExtraInfo);
    }
}
