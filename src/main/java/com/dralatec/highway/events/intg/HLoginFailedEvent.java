/*
 * Stores only the provider code passed in; there is no error detail.
 */
package com.dralatec.highway.events.intg;

public class HLoginFailedEvent extends HighwayIntegrationEvent {
    private int mProvider;

    public int getProvider() {
        return mProvider;
    }

    public HLoginFailedEvent(int provider) {
        mProvider = provider;
    }
}
