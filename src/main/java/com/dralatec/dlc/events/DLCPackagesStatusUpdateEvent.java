/*
 * Result of a package status check: whether anything changed, which packages need syncing and
 * which were deleted. The constructor copies the given lists into its own, so later changes to the
 * caller's lists don't show here, and a null list leaves the matching list empty.
 */
package com.dralatec.dlc.events;

import java.util.ArrayList;
import java.util.List;

public class DLCPackagesStatusUpdateEvent {
    public boolean HasChanges = false;

    public final List<String> PackagesToSync = new ArrayList<String>();

    public final List<String> PackagesDeleted = new ArrayList<String>();

    public DLCPackagesStatusUpdateEvent(boolean hasChanges, List<String> packagesToSync, List<String> packagesDeleted) {
        HasChanges = hasChanges;

        if (packagesToSync != null) {
            PackagesToSync.addAll(packagesToSync);
        }

        if (packagesDeleted != null) {
            PackagesDeleted.addAll(packagesDeleted);
        }
    }
}
