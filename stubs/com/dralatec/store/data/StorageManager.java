package com.dralatec.store.data;

/**
 * Stand-in for the store library's storage access: one storage for currency balances and one
 * for goods.
 */
public class StorageManager {

    private static final VirtualItemStorage CURRENCY_STORAGE = new VirtualItemStorage("store.currency.");
    private static final VirtualGoodsStorage GOODS_STORAGE = new VirtualGoodsStorage();

    public static VirtualItemStorage getVirtualCurrencyStorage() {
        return CURRENCY_STORAGE;
    }

    public static VirtualGoodsStorage getVirtualGoodsStorage() {
        return GOODS_STORAGE;
    }
}
