package com.dralatec.levelup.events;

/**
 * Stand-in for the LevelUp library's event: a gate opened.
 */
public class GateOpenedEvent {
    public final String GateId;

    public GateOpenedEvent(String gateId) {
        GateId = gateId;
    }
}
