/*
 * Both fields are public and final, set once in the constructor, so reflection-based printers show
 * them.
 */
package com.dralatec.sync.events;

import com.dralatec.sync.ModelSyncErrorCode;

/**
 * Carries an error code and a message.
 */
public class ModelSyncFailedEvent {
    public final ModelSyncErrorCode ErrorCode;
    public final String ErrorMessage;

    public ModelSyncFailedEvent(ModelSyncErrorCode errorCode, String errorMessage) {
        ErrorCode = errorCode;
        ErrorMessage = errorMessage;
    }
}
