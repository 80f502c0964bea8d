/*
 * Common base for package sync events, holding the ID of the package concerned.
 */
package com.dralatec.dlc.events;

public abstract class BaseDLCPackageSyncEvent {
    public final String PackageId;

    protected BaseDLCPackageSyncEvent(String packageId) {
        PackageId = packageId;
    }
}
