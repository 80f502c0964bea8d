package com.dralatec.store.events;

/**
 * Stand-in for the store library's event: a good was unequipped.
 */
public class GoodUnEquippedEvent {

    private final String mItemId;

    public GoodUnEquippedEvent(String itemId) {
        mItemId = itemId;
    }

    public String getGoodItemId() {
        return mItemId;
    }
}
