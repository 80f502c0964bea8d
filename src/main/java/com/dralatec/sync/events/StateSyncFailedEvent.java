/*
 * Both fields are public and final, set once in the constructor, so reflection-based printers show
 * them.
 */
package com.dralatec.sync.events;

import com.dralatec.sync.StateSyncErrorCode;

/**
 * Carries an error code and a message.
 */
public class StateSyncFailedEvent {
    public final StateSyncErrorCode ErrorCode;
    public final String ErrorMessage;

    public StateSyncFailedEvent(StateSyncErrorCode errorCode, String errorMessage) {
        ErrorCode = errorCode;
        ErrorMessage = errorMessage;
    }
}
