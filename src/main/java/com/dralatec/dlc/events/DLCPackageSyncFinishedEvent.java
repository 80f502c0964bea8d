/*
 * Event carrying only the ID of a package whose sync completed.
 */
package com.dralatec.dlc.events;

public class DLCPackageSyncFinishedEvent extends BaseDLCPackageSyncEvent {
    public DLCPackageSyncFinishedEvent(String packageId) {
        super(packageId);
    }
}
