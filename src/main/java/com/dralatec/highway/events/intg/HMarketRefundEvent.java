/*
 * Stores one item id from the constructor; no amount or reason is kept.
 */
package com.dralatec.highway.events.intg;

public class HMarketRefundEvent extends HighwayIntegrationEvent {
    private String mItemId;

    public HMarketRefundEvent(String itemId) {
        mItemId = itemId;
    }

    public String getItemId() {
        return mItemId;
    }
}
