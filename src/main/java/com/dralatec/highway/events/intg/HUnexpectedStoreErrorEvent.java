/*
 * Wraps one int error code from the constructor; no message string comes with it.
 */
package com.dralatec.highway.events.intg;

public class HUnexpectedStoreErrorEvent extends HighwayIntegrationEvent {
    private int errorCode;

    public HUnexpectedStoreErrorEvent(int error) {
        errorCode = error;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
