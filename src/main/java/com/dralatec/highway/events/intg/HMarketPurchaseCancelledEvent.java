/*
 * Holds the id of one item, set at construction and exposed through getItemId.
 */
package com.dralatec.highway.events.intg;

public class HMarketPurchaseCancelledEvent extends HighwayIntegrationEvent {
    private String mItemId;

    public HMarketPurchaseCancelledEvent(String itemId) {
        mItemId = itemId;
    }

    public String getItemId() {
        return mItemId;
    }
}
