/*
 * Base for the integration events; holds one mutable integration string, which stays null until
 * setIntegration is called.
 */
package com.dralatec.highway.events.intg;

public class HighwayIntegrationEvent {

    private String mIntegration;

    public String getIntegration() {
        return mIntegration;
    }

    public void setIntegration(String integration) {
        this.mIntegration = integration;
    }
}
