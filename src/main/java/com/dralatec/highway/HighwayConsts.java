/*
 * Holds a shared string constant used as the store metadata key.
 */
package com.dralatec.highway;

public class HighwayConsts {
    public final static String STORE_META_DATA_KEY = "meta.storeinfo";
}
