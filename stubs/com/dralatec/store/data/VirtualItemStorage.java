package com.dralatec.store.data;

import com.dralatec.data.KeyValueStorage;

/**
 * Stand-in for the store library's balance storage: the balance of each item is kept in the
 * default KeyValueStorage at "<prefix><itemId>.balance".
 */
public class VirtualItemStorage {

    protected final String mPrefix;

    public VirtualItemStorage(String prefix) {
        mPrefix = prefix;
    }

    public int getBalance(String itemId) {
        String balance = KeyValueStorage.getValue(mPrefix + itemId + ".balance");
        return balance == null ? 0 : Integer.parseInt(balance);
    }

    public void setBalance(String itemId, int balance) {
        KeyValueStorage.setValue(mPrefix + itemId + ".balance", String.valueOf(balance));
    }
}
