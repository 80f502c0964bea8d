/*
 * Stores the id of one item, given at construction and exposed through getItemId.
 */
package com.dralatec.highway.events.intg;

public class HItemPurchaseFinishedEvent extends HighwayIntegrationEvent {
    private String mItemId;

    public HItemPurchaseFinishedEvent(String mItemId) {
        this.mItemId = mItemId;
    }

    public String getItemId() { return mItemId; }
}
