package com.dralatec.store.events;

/**
 * Stand-in for the store library's event: a good was equipped.
 */
public class GoodEquippedEvent {

    private final String mItemId;

    public GoodEquippedEvent(String itemId) {
        mItemId = itemId;
    }

    public String getGoodItemId() {
        return mItemId;
    }
}
