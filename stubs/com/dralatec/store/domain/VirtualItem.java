package com.dralatec.store.domain;

/**
 * Stand-in for the store library's base of all economy items, named by item id.
 */
public abstract class VirtualItem {

    private final String mItemId;

    protected VirtualItem(String itemId) {
        mItemId = itemId;
    }

    public String getItemId() {
        return mItemId;
    }
}
