/*
 * Builds a key by prefixing the package name, so "pack1" gives "dlc_last_update_pack1".
 */
package com.dralatec.dlc;

public class DLCLastUpdateKeys {

    public static final String buildLastUpdateKey(String packageName) {
        return "dlc_last_update_" + packageName;
    }
}
