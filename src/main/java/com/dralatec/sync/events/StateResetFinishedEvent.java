package com.dralatec.sync.events;

/**
 * Carries no data; posted when the state was reset.
 */
public class StateResetFinishedEvent {
}
