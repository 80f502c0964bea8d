/*
 * Package sync failure event, adding an error code and message to the inherited package ID; unlike
 * the message, the code is not final.
 */
package com.dralatec.dlc.events;

import com.dralatec.dlc.DLCSyncErrorCodes;

public class DLCPackageSyncFailedEvent extends BaseDLCPackageSyncEvent {
    public DLCSyncErrorCodes ErrorCode;
    public final String ErrorMessage;

    public DLCPackageSyncFailedEvent(String packageId, DLCSyncErrorCodes errorCode, String errorMessage) {
        super(packageId);
        ErrorCode = errorCode;
        ErrorMessage = errorMessage;
    }
}
