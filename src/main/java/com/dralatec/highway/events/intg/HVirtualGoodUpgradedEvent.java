/*
 * Event pairing an item id with the id of its current upgrade; both are set only in the
 * constructor and exposed by read-only getters.
 */
package com.dralatec.highway.events.intg;

public class HVirtualGoodUpgradedEvent extends HighwayIntegrationEvent{

    private String mItemId;
    /**
     * Returned by getCurrentUpgrade exactly as passed in, with no null check.
     */
    private String mCurrentUpgradeItemId; // Current upgrade

    public HVirtualGoodUpgradedEvent(String itemId, String currentUpgradeItemId) {
        this.mItemId = itemId;
        this.mCurrentUpgradeItemId = currentUpgradeItemId;
    }

    public String getGoodItemId() {
        return mItemId;
    }

    public String getCurrentUpgrade() {
        return mCurrentUpgradeItemId;
    }
}
