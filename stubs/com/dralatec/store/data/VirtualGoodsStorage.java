package com.dralatec.store.data;

import com.dralatec.data.KeyValueStorage;

/**
 * Stand-in for the store library's goods storage: balance, equipped flag and current upgrade of
 * each good, kept in the default KeyValueStorage under "store.good.<itemId>.".
 */
public class VirtualGoodsStorage extends VirtualItemStorage {

    public VirtualGoodsStorage() {
        super("store.good.");
    }

    public boolean isEquipped(String itemId) {
        return "true".equals(KeyValueStorage.getValue(mPrefix + itemId + ".equipped"));
    }

    public void setEquipped(String itemId, boolean equipped) {
        KeyValueStorage.setValue(mPrefix + itemId + ".equipped", String.valueOf(equipped));
    }

    /**
     * The item id of the good's current upgrade, or null when it has none.
     */
    public String getCurrentUpgrade(String itemId) {
        return KeyValueStorage.getValue(mPrefix + itemId + ".upgrade");
    }

    public void setCurrentUpgrade(String itemId, String upgradeItemId) {
        if (upgradeItemId == null) {
            KeyValueStorage.deleteKeyValue(mPrefix + itemId + ".upgrade");
        } else {
            KeyValueStorage.setValue(mPrefix + itemId + ".upgrade", upgradeItemId);
        }
    }
}
