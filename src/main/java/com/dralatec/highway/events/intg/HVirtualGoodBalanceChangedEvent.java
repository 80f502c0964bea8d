/*
 * Value holder built once through the constructor and read through getters. For example, balance 3
 * with amountAdded 1 means one good was added.
 */
package com.dralatec.highway.events.intg;

/**
 * Raised when a virtual good balance changes. It carries the good's item id, the new balance and
 * the signed amount added.
 */
public class HVirtualGoodBalanceChangedEvent extends HighwayIntegrationEvent {

    private String mItemId;
    private int mBalance;
    private int mAmountAdded;

    /**
     * Takes the values as given, with no checks; a null item id is kept.
     */
    public HVirtualGoodBalanceChangedEvent(String itemId, int balance, int amountAdded) {
        this.mItemId = itemId;
        this.mBalance = balance;
        this.mAmountAdded = amountAdded;
    }

    public String getGoodItemId() {
        return mItemId;
    }

    public int getBalance() {
        return mBalance;
    }

    public int getAmountAdded() {
        return mAmountAdded;
    }
}
