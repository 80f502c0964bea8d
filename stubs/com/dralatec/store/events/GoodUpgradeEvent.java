package com.dralatec.store.events;

/**
 * Stand-in for the store library's event: a good was upgraded; currentUpgrade is the item id of
 * its upgrade (null when none).
 */
public class GoodUpgradeEvent {

    private final String mItemId;
    private final String mCurrentUpgrade;

    public GoodUpgradeEvent(String itemId, String currentUpgrade) {
        mItemId = itemId;
        mCurrentUpgrade = currentUpgrade;
    }

    public String getGoodItemId() {
        return mItemId;
    }

    public String getCurrentUpgrade() {
        return mCurrentUpgrade;
    }
}
