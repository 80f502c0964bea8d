/*
 * Holds an item id and a fraud protection flag, both fixed at construction and readable through
 * getters.
 */
package com.dralatec.highway.events.intg;

public class HMarketPurchaseStartedEvent extends HighwayIntegrationEvent {
private String mItemId;
private boolean mFraudProtection;

    /**
     * Delegates with false, so isFraudProtection returns false unless the flag is passed
     * explicitly.
     */
    public HMarketPurchaseStartedEvent(String itemId) {
        this(itemId, false);
    }

    public HMarketPurchaseStartedEvent(String itemId, boolean fraudProtection) {
        mItemId = itemId;
        mFraudProtection = fraudProtection;
    }

    public String getItemId() {
        return mItemId;
    }

    public boolean isFraudProtection() {
        return mFraudProtection;
    }
}
