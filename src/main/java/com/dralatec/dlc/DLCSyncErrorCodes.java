/*
 * Reasons a package sync can fail, each carrying a fixed integer from getValue, numbered 0 to 3.
 */
package com.dralatec.dlc;

public enum DLCSyncErrorCodes {
    GENERAL_ERROR(0),
    DOWNLOAD_ERROR(1),
    DELETE_ERROR(2),
    SERVER_ERROR(3);

    private int value = 0;

    private DLCSyncErrorCodes(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
