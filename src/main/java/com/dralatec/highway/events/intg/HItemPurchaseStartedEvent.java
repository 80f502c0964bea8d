/*
 * Holds one item id set by the constructor; it has no setter.
 */
package com.dralatec.highway.events.intg;

public class HItemPurchaseStartedEvent extends HighwayIntegrationEvent {
    private String mItemId;

    public HItemPurchaseStartedEvent(String mItemId) {
        this.mItemId = mItemId;
    }

    public String getItemId() { return mItemId; }
}
