package com.dralatec.sync.events;

/**
 * Carries no data; posted when a meta-data sync starts.
 */
public class ModelSyncStartedEvent {
}
