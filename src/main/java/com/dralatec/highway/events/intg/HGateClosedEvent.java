/*
 * Holds one gate id string, set in the constructor and only readable afterward.
 */
package com.dralatec.highway.events.intg;

public class HGateClosedEvent extends HighwayIntegrationEvent {
    private String mGateId;

    public String getGateId() {
        return mGateId;
    }

    public HGateClosedEvent(String gateId) {
        mGateId = gateId;
    }
}
