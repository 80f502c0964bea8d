package com.dralatec.sync.events;

/**
 * Carries no data; posted when a state sync starts.
 */
public class StateSyncStartedEvent {
}
