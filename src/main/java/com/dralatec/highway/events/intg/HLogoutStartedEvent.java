/*
 * Carries one provider code set in the constructor and exposed read-only.
 */
package com.dralatec.highway.events.intg;

public class HLogoutStartedEvent extends HighwayIntegrationEvent {
    private int mProvider;

    public HLogoutStartedEvent(int provider) {
        mProvider = provider;
    }

    public int getProvider() {
        return mProvider;
    }
}
