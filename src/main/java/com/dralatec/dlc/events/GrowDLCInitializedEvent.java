/*
 * Carries no data; the event type alone is the signal.
 */
package com.dralatec.dlc.events;

public class GrowDLCInitializedEvent {

    public GrowDLCInitializedEvent() {
    }
}
