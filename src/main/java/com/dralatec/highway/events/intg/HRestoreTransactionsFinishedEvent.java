/*
 * Reports the restore outcome only as a boolean; no item list or error code is kept.
 */
package com.dralatec.highway.events.intg;

public class HRestoreTransactionsFinishedEvent extends HighwayIntegrationEvent {
    private boolean mSuccess;

    public HRestoreTransactionsFinishedEvent(boolean success) {
        mSuccess = success;
    }

    public boolean isSuccess() {
        return mSuccess;
    }
}
