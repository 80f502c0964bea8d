/*
 * Holds just the provider code; no failure reason is kept.
 */
package com.dralatec.highway.events.intg;

public class HLogoutFailedEvent extends HighwayIntegrationEvent {
    private int mProvider;

    public int getProvider() {
        return mProvider;
    }

    public HLogoutFailedEvent(int provider) {
        mProvider = provider;
    }
}
