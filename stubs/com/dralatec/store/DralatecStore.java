package com.dralatec.store;

import com.dralatec.BusProvider;
import com.dralatec.DralatecUtils;
import com.dralatec.data.KeyValueStorage;
import com.dralatec.store.data.StoreInfo;
import com.dralatec.store.events.DralatecStoreInitializedEvent;
import com.dralatec.store.events.MarketItemsRefreshFailedEvent;
import com.dralatec.store.events.MarketItemsRefreshStartedEvent;

/**
 * Stand-in for the store library's entry point. There is no billing and no market here: the
 * economy comes from the game as JSON (shape in StoreInfo) and a market refresh always fails.
 */
public class DralatecStore {

    private static final String TAG = "DRALATEC DralatecStore";
    private static final DralatecStore INSTANCE = new DralatecStore();

    public static DralatecStore getInstance() {
        return INSTANCE;
    }

    /**
     * Stores economyJson at "meta.storeinfo", loads it and posts DralatecStoreInitializedEvent,
     * then refreshes the market items as a store does when it starts. Returns false, posting
     * nothing, when the economy does not load.
     */
    public boolean initialize(String economyJson) {
        KeyValueStorage.setValue("meta.storeinfo", economyJson);
        if (!StoreInfo.loadFromDB()) {
            DralatecUtils.LogError(TAG, "Couldn't load the economy, the store is not initialized");
            return false;
        }
        BusProvider.getInstance().post(new DralatecStoreInitializedEvent());
        refreshMarketItemsDetails();
        return true;
    }

    public void refreshMarketItemsDetails() {
        BusProvider.getInstance().post(new MarketItemsRefreshStartedEvent());
        DralatecUtils.LogDebug(TAG, "No market to refresh item details from");
        BusProvider.getInstance().post(new MarketItemsRefreshFailedEvent());
    }
}
