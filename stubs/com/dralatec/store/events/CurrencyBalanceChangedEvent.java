package com.dralatec.store.events;

/**
 * Stand-in for the store library's event: a currency balance changed by amountAdded to balance.
 */
public class CurrencyBalanceChangedEvent {

    private final String mItemId;
    private final int mBalance;
    private final int mAmountAdded;

    public CurrencyBalanceChangedEvent(String itemId, int balance, int amountAdded) {
        mItemId = itemId;
        mBalance = balance;
        mAmountAdded = amountAdded;
    }

    public String getCurrencyItemId() {
        return mItemId;
    }

    public int getBalance() {
        return mBalance;
    }

    public int getAmountAdded() {
        return mAmountAdded;
    }
}
