package com.dralatec.store.events;

/**
 * Stand-in for the store library's event: a good's balance changed by amountAdded to balance.
 */
public class GoodBalanceChangedEvent {

    private final String mItemId;
    private final int mBalance;
    private final int mAmountAdded;

    public GoodBalanceChangedEvent(String itemId, int balance, int amountAdded) {
        mItemId = itemId;
        mBalance = balance;
        mAmountAdded = amountAdded;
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
