/*
 * Event carrying only the ID of a package whose sync began.
 */
package com.dralatec.dlc.events;

public class DLCPackageSyncStartedEvent extends BaseDLCPackageSyncEvent {
    public DLCPackageSyncStartedEvent(String packageId) {
        super(packageId);
    }
}
