/*
 * Value holder built once through the constructor and read through getters. For example, balance
 * 20 with amountAdded -5 means the change took 5 away.
 */
package com.dralatec.highway.events.intg;

/**
 * Raised when a currency balance changes. It carries the currency's item id, the new balance and
 * the signed amount added.
 */
public class HCurrencyBalanceChangedEvent extends HighwayIntegrationEvent {

    private String mItemId;
    private int mBalance;
    private int mAmountAdded;

    /**
     * Takes the values as given, with no checks; a null item id is kept.
     */
    public HCurrencyBalanceChangedEvent(String itemId, int balance, int amountAdded) {
        this.mItemId = itemId;
        this.mBalance = balance;
        this.mAmountAdded = amountAdded;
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
