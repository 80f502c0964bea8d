package com.dralatec.sync.events;

/**
 * Carries no data; posted when a state reset starts.
 */
public class StateResetStartedEvent {
}
