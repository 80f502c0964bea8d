/*
 * Stores a single gate id given at construction, with a getter and no setter.
 */
package com.dralatec.highway.events.intg;

public class HGateOpenedEvent extends HighwayIntegrationEvent {

    private String mGateId;

    public String getGateId() {
        return mGateId;
    }

    public HGateOpenedEvent(String gateId) {
        mGateId = gateId;
    }
}
