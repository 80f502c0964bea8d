package com.dralatec.sync;

/**
 * An enum indicating the error code in a {@link com.dralatec.sync.events.ModelSyncFailedEvent}
 */
public enum ModelSyncErrorCode {
    /**
     * General error
     */
    GENERAL_ERROR(0),

    /**
     * Server error
     */
    SERVER_ERROR(1),

    /**
     * Update model error
     */
    UPDATE_MODEL_ERROR(2);

    /**
     * Sent as "errorCode" with the meta_sync_failed event; changing a value changes the reported
     * code.
     */
    private int value;

    ModelSyncErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
