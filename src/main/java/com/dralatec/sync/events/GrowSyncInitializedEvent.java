package com.dralatec.sync.events;

/**
 * Carries no data; posted once Grow Sync is initialized.
 */
public class GrowSyncInitializedEvent {
}
