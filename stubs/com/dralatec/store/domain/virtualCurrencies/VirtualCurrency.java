package com.dralatec.store.domain.virtualCurrencies;

import com.dralatec.store.domain.VirtualItem;

/**
 * Stand-in for the store library's virtual currency.
 */
public class VirtualCurrency extends VirtualItem {

    public VirtualCurrency(String itemId) {
        super(itemId);
    }
}
