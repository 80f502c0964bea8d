package com.dralatec.levelup.events;

/**
 * Stand-in for the LevelUp library's event: a gate closed.
 */
public class GateClosedEvent {
    public final String GateId;

    public GateClosedEvent(String gateId) {
        GateId = gateId;
    }
}
