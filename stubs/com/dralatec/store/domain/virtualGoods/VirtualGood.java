package com.dralatec.store.domain.virtualGoods;

import com.dralatec.store.domain.VirtualItem;

/**
 * Stand-in for the store library's virtual good.
 */
public class VirtualGood extends VirtualItem {

    public VirtualGood(String itemId) {
        super(itemId);
    }
}
