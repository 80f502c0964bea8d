/*
 * Stores the int provider code given at construction, with no setter.
 */
package com.dralatec.highway.events.intg;

public class HLogoutFinishedEvent extends HighwayIntegrationEvent {
    private int mProvider;

    public HLogoutFinishedEvent(int provider) {
        mProvider = provider;
    }

    public int getProvider() {
        return mProvider;
    }
}
