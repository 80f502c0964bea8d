package com.dralatec.sync;

/**
 * An enum indicating the error code of a failed state sync
 */
public enum StateSyncErrorCode {
    /**
     * General error
     */
    GENERAL_ERROR(0),

    /**
     * Server error
     */
    SERVER_ERROR(1),

    /**
     * Update state error
     */
    UPDATE_STATE_ERROR(2),

    /**
     * User already connected
     */
    USER_ALREADY_CONNECTED(3);

    /**
     * Explicit code, independent of declaration order, so reordering constants doesn't change it.
     */
    private int value;

    StateSyncErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
