/*
 * Two uid kinds with integer codes 0 and 1; fromValue maps a code back and throws
 * IllegalArgumentException for any other code, e.g. 2.
 */
package com.dralatec.highway;

public enum UidType {
    DEVICE_ONLY(0),
    SOCIAL(1);

    private int value;
    UidType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }

    public static UidType fromValue(int value) {
        if (value == DEVICE_ONLY.getValue()) {
            return DEVICE_ONLY;
        }

        if (value == SOCIAL.getValue()) {
            return SOCIAL;
        }

        throw new IllegalArgumentException("There is no UID Type with value " + value);
    }
}
