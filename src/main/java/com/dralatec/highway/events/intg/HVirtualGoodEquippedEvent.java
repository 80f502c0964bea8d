/*
 * Event holding one item id, set only in the constructor and read back through getGoodItemId.
 */
package com.dralatec.highway.events.intg;

public class HVirtualGoodEquippedEvent extends HighwayIntegrationEvent {

    private String mItemId;

    public HVirtualGoodEquippedEvent(String itemId) {
        this.mItemId = itemId;
    }

    public String getGoodItemId() {
        return mItemId;
    }
}
