/*
 * Holds a location, an int error code and a message, all set once by the constructor and readable
 * only through getters.
 */
package com.dralatec.highway.events.intg;

public class HAppStoreOpenFailedEvent extends HighwayIntegrationEvent {
    /**
     * Kept here directly because this class extends HighwayIntegrationEvent, not the advertising
     * base that stores its own location.
     */
    private String mLocation;
    private int mErrorCode;
    private String mMessage;

    public String getLocation() {
        return mLocation;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public HAppStoreOpenFailedEvent(String location, int errorCode, String message) {
        mLocation = location;
        mErrorCode = errorCode;
        mMessage = message;
    }
}
