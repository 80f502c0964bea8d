package com.dralatec.store.domain.virtualGoods;

/**
 * Stand-in for the store library's good that can be equipped.
 */
public class EquippableVG extends VirtualGood {

    public EquippableVG(String itemId) {
        super(itemId);
    }
}
