/*
 * Extends the advertising base with an int error code and a message string, both set once in the
 * constructor and exposed read-only.
 */
package com.dralatec.highway.events.intg;

public class HAdFailedToLoadEvent extends HBaseAdvertisingEvent {
    private int mErrorCode;
    private String mMessage;

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getMessage() {
        return mMessage;
    }

    public HAdFailedToLoadEvent(int adType, String location, int errorCode, String message) {
        super(adType, location);
        mErrorCode = errorCode;
        mMessage = message;
    }
}
